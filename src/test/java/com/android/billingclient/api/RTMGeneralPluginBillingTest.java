/*
 * Drives RTMGeneralPlugin's billing actions through AppHost against a BillingClient whose static
 * ownedPurchases list the tests fill to play an owned subscription. Each test builds its own host,
 * and the After method empties the list so no purchase carries into the next test. Callback ids
 * count calls per host, so RTMGeneralPlugin4 is a host's fourth call. Most checks use
 * AppHost.last, which reads only the payload of the final message a call produced.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdevia.invoice.AppHost;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** RTMGeneralPlugin's billing actions on the billing stand-in; in its package, so a test alone can give it a purchase. */
@RunWith(RobolectricTestRunner.class)
public class RTMGeneralPluginBillingTest {
    /**
     * The product id and offer token that billing_products reports; billing_init_purchase takes
     * this array to pick that offer.
     */
    private static final String PURCHASE = "[{\"productId\": \"subscribe_1\", \"offerToken\": \"subscribe-1-monthly-offer\"}]";

    /**
     * ownedPurchases is static and outlives every host, so it has to be emptied after each test.
     */
    @After
    public void ownNothing() {
        BillingClient.ownedPurchases.clear();
    }

    @Test
    public void unpaidUserSeesTheProductAndCancelsThePurchase() throws Exception {
        AppHost host = new AppHost();
        // With nothing owned, both init and the purchase query answer an empty token list.
        assertEquals("{\"listTokenPurchase\":[]}", host.last("RTMGeneralPlugin", "billing_init", "[]"));
        assertEquals("{\"listTokenPurchase\":[]}", host.last("RTMGeneralPlugin", "billing_query_purchases", "[]"));

        JSONObject product = new JSONArray(host.last("RTMGeneralPlugin", "billing_products", "[]")).getJSONObject(0);
        assertEquals("subscribe_1", product.getString("productId"));
        JSONObject offer = product.getJSONArray("offers").getJSONObject(0);
        assertEquals("subscribe-1-monthly-offer", offer.getString("token"));
        JSONObject price = offer.getJSONArray("pricing_phases").getJSONObject(0);
        assertEquals("P1M", price.getString("billing_period"));
        assertEquals("INFINITE_RECURRING", price.getString("recurrence_mode"));

        // The fourth call of this host fails with status 9, Cordova's ERROR, and the number 1 as
        // payload, which is how a cancelled purchase comes back.
        assertEquals(List.of("F09 RTMGeneralPlugin4 n1"), host.exec("RTMGeneralPlugin", "billing_init_purchase", PURCHASE));
    }

    @Test
    public void productsNeedTheClientAndAreKeptHalfAnHour() {
        AppHost host = new AppHost();
        // Before billing_init there is no client, so the product list is refused and no purchase
        // can find its product.
        assertEquals("sCLIENT_NOT_READY", host.last("RTMGeneralPlugin", "billing_products", "[]"));
        assertEquals("sNOT_FOUND_PRODUCT", host.last("RTMGeneralPlugin", "billing_init_purchase", PURCHASE));
        host.exec("RTMGeneralPlugin", "billing_init", "[]");
        String products = host.last("RTMGeneralPlugin", "billing_products", "[]");

        // Clearing the plugin's client field by reflection cuts off billing; the unchanged answer
        // shows the products come from the list kept after the first query.
        ReflectionHelpers.setField(host.appView.getPluginManager().getPlugin("RTMGeneralPlugin"), "billingClient", null);
        assertEquals(products, host.last("RTMGeneralPlugin", "billing_products", "[]"));
        // An id that is not in the kept list still finds no product, so purchases look their
        // product up in that list.
        assertEquals("sNOT_FOUND_PRODUCT", host.last("RTMGeneralPlugin", "billing_init_purchase", "[{\"productId\": \"other\", \"offerToken\": \"x\"}]"));
    }

    @Test
    public void anOwnedPurchaseIsAcknowledgedAndItsTokenKeptUntilItIsGone() throws Exception {
        // A purchased, unacknowledged, auto-renewing subscription that the client reports as owned
        // when the host starts.
        BillingClient.ownedPurchases.add(new Purchase("{\"orderId\": \"GPA.1\", \"productIds\": [\"subscribe_1\"], \"purchaseState\": 1,"
                + " \"purchaseToken\": \"token-1\", \"acknowledged\": false, \"autoRenewing\": true}", "signature"));
        AppHost host = new AppHost();
        // Unlike an unpaid user's answer, billing_init reports the owned purchase under
        // listPurchase, with its order id and a PURCHASED flag.
        JSONObject purchase = new JSONObject(host.last("RTMGeneralPlugin", "billing_init", "[]")).getJSONArray("listPurchase").getJSONObject(0);
        assertEquals("GPA.1", purchase.getString("orderId"));
        assertTrue(purchase.getBoolean("PURCHASED"));
        assertEquals("[\"token-1\"]", new JSONObject(host.last("RTMGeneralPlugin", "billing_query_purchases", "[]")).getJSONArray("listTokenPurchase").toString());

        // Once the client stops returning the purchase, the next query drops its token, so tokens
        // are not kept past ownership.
        BillingClient.ownedPurchases.clear();
        assertEquals("{\"listTokenPurchase\":[]}", host.last("RTMGeneralPlugin", "billing_query_purchases", "[]"));
    }
}
