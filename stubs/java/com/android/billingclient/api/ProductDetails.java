/* Stand-in for Google Play Billing (see BillingClient): a product of catalog.json. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {
    private final JSONObject json;
    private final List<SubscriptionOfferDetails> offers = new ArrayList<>();

    ProductDetails(JSONObject json) throws JSONException {
        this.json = json;
        // Every catalog item needs a subscriptionOfferDetails array or construction throws
        // JSONException, so getSubscriptionOfferDetails never gives null, where the library gives
        // null for products that are not subscriptions.
        JSONArray list = json.getJSONArray("subscriptionOfferDetails");
        for (int i = 0; i < list.length(); i++) {
            offers.add(new SubscriptionOfferDetails(list.getJSONObject(i)));
        }
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;
        private final List<String> offerTags = new ArrayList<>();
        private final PricingPhases pricingPhases = new PricingPhases();

        /**
         * offerToken, offerTags and pricingPhases are all required keys here; a missing one throws
         * JSONException inside queryProductDetailsAsync, which turns it into
         * IllegalStateException.
         */
        SubscriptionOfferDetails(JSONObject json) throws JSONException {
            offerToken = json.getString("offerToken");
            JSONArray tags = json.getJSONArray("offerTags");
            for (int i = 0; i < tags.length(); i++) {
                offerTags.add(tags.getString(i));
            }
            JSONArray phases = json.getJSONArray("pricingPhases");
            for (int i = 0; i < phases.length(); i++) {
                pricingPhases.list.add(new PricingPhase(phases.getJSONObject(i)));
            }
        }

        public String getOfferToken() {
            return offerToken;
        }

        public List<String> getOfferTags() {
            return offerTags;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> list = new ArrayList<>();

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static class PricingPhase {
        private final JSONObject json;

        PricingPhase(JSONObject json) {
            this.json = json;
        }

        public int getBillingCycleCount() {
            return json.optInt("billingCycleCount");
        }

        public String getBillingPeriod() {
            return json.optString("billingPeriod");
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }

        public int getRecurrenceMode() {
            return json.optInt("recurrenceMode");
        }
    }
}
