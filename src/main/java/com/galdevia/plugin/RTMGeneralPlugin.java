/*
 * Bridges Cordova JavaScript actions to Android services: toasts, runtime permissions, file and
 * image picking, reading a file as bytes, SQLite database backup and restore, a click sound, the
 * preferred language, launching related apps, Play Billing subscriptions, usage counters kept in
 * SharedPreferences, and a prefilled support email. execute dispatches on the action string.
 * Actions that wait for another screen store their CallbackContext in the shared callback field
 * and start a chooser with a request code, and onActivityResult or onRequestPermissionResult later
 * answers that stored context. Billing needs billing_init to create the client first, and
 * billing_products to fill the product cache that billing_init_purchase searches. The
 * SharedPreferences instance is created lazily by whichever method first needs it.
 */
package com.galdevia.plugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.galdevia.plugin.util.ImageUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTMGeneralPlugin extends CordovaPlugin {
    /**
     * Used as the SharedPreferences file name in initSharePreferences, so every stored token,
     * limit and counter lives in this one private preferences file.
     */
    private static final String SHARE_PACKAGE      = "RTMGeneralPlugin";
    private static final String LOG_CLASS  = "RTMGeneralPlugin";
    /**
     * Log tags are derived by appending to the class tag, so billing purchase messages are logged
     * under the class name plus "Billing" plus "Purchase".
     */
    private static final String LOG_BILLING  = LOG_CLASS+"Billing";
    private static final String LOG_BILLING_Purchase  = LOG_BILLING+"Purchase";

    /**
     * Request codes handed to startActivityForResult and matched in onActivityResult to decide
     * which handler receives the picked Uri; the four values must stay distinct from each other.
     */
    private final int RESULT_FILECHOOSER_OPEN  = 1;
    private final int RESULT_FILECHOOSER_IMAGE_BASE64  = 2;
    private final int RESULT_FILECHOOSER_READ_FILE  = 3;
    private final int RESULT_SQLDB_RESTORE  = 4;
    /**
     * Shares the value 1 with RESULT_FILECHOOSER_OPEN without conflict, because permission answers
     * arrive through onRequestPermissionResult rather than onActivityResult.
     */
    private final int PERMISSION_CHECK  = 1;

    private ConsentInformation consentInformation;

    /**
     * Pending context for chooser and permission flows. Each such action overwrites it, so when
     * two flows overlap, only the latest caller is answered. request_options keeps the options of
     * the last sqlDB_restore call until its chooser returns.
     */
    private CallbackContext     callback;
    private JSONObject          request_options;

    /**
     * Null until billingInit runs; queryPurchases and billingProducts check both null and isReady
     * before using it.
     */
    private BillingClient billingClient;
    /**
     * Cached result of the last successful product query, plus the epoch milliseconds at which it
     * was fetched; billingProducts uses the pair as a 30-minute cache.
     */
    private List<ProductDetails> mProductDetails;
    private long            productDetailsTime                  = 0;
    /**
     * Set by billingInitPurchase just before the billing flow launches and read by the
     * purchases-updated listener; it stays null if updates arrive before any purchase has been
     * started.
     */
    private CallbackContext purchaseCallbackContext             = null;

    private SharedPreferences   sharedPreferences = null;
    /**
     * Key prefixes are joined directly to the variable name with no separator, so var "x" is
     * stored under "app_limitx" and "app_limit_count_x".
     */
    private static final String VAR_APP_LIMIT = "app_limit";
    private static final String VAR_APP_LIMIT_COUNT = "app_limit_count_";

    private CallbackContext     onCallbackContext  = null;

    @Override
    public void pluginInitialize() {
        // Asks for a consent status update with default parameters. When the update succeeds, the
        // consent form is shown only if the platform reports that one is required. Failures in
        // either step are just logged and never reach JavaScript.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this.cordova.getActivity());
        consentInformation.requestConsentInfoUpdate(
            this.cordova.getActivity(),
            params,
            () -> {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    this.cordova.getActivity(),
                    (FormError formError) -> {
                        if (formError != null) {
                            Log.w(LOG_CLASS, String.format("%s: %s",formError.getErrorCode(),formError.getMessage()));
                        }
                    }
                );
            },
            (FormError formError) -> {
                Log.w(LOG_CLASS, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
            }
        );
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // args[0] is the text. args[1] equal to "long" selects the long duration; any other value,
        // including a missing one (optString gives ""), keeps the short duration.
        if(action.equals("toast_show")) {
            int duration = Toast.LENGTH_SHORT;
            if (args.optString(1).equals("long")) {
                duration = Toast.LENGTH_LONG;
            }
            Toast toast = Toast.makeText(this.cordova.getActivity().getApplicationContext(), args.optString(0), duration);
            toast.show();
            callbackContext.success();
            return true;
        }
        else if(action.equals("get_permission")) {
            // args[0] is a JSON array of permission names. Only the ones not yet granted are
            // requested. If none are missing, including for an empty array, the call succeeds at
            // once without showing a dialog.
            List<String> listPermissionsNeeded = new ArrayList<>();

            JSONArray param = args.getJSONArray(0);
            List<String> list = new ArrayList<>();

            for (int i = 0; i < param.length(); i++) {
                list.add(param.getString(i));
            }

            for (int i = 0; i < list.size(); i++) {
                int result = ContextCompat.checkSelfPermission(this.cordova.getActivity(), list.get(i));
                if (result != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(list.get(i));
                }
            }

            if (listPermissionsNeeded.size() > 0) {
                // The context is parked in the shared field because the answer arrives later in
                // onRequestPermissionResult.
                callback = callbackContext;
                String[] permissionArray = new String[listPermissionsNeeded.size()];
                for (int i = 0; i < listPermissionsNeeded.size(); i++) {
                    permissionArray[i] = listPermissionsNeeded.get(i);
                }
                this.cordova.requestPermissions(this, PERMISSION_CHECK, permissionArray);
            }
            else{
                callbackContext.success();
            }

            return true;
        }
        else if(action.equals("filechooser_open")) {
            // The chooser result arrives in onActivityResult, which answers with the picked
            // content Uri as a string. The option key is spelled "miniType" and falls back to any
            // type.
            callback = callbackContext;
            try {
                JSONObject options = args.getJSONObject(0);

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                if (options.has("miniType") && !options.isNull("miniType")) {
                    intent.setType(options.getString("miniType"));
                }
                else{
                    intent.setType("*/*");
                }
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Asks providers to offer only content available on the device, not remote
                // documents.
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                Intent chooserIntent = Intent.createChooser(intent, "Select File");
                this.cordova.startActivityForResult(this, chooserIntent, RESULT_FILECHOOSER_OPEN);
            }
            catch (Exception e){
                callback.error(e.getMessage());
            }
            return true;
        }
        else if(action.equals("filechooser_readFile")) {
            callback = callbackContext;
            try {
                final JSONObject options = args.getJSONObject(0);
                // When a "Uri" option is given, the chooser is skipped and that Uri is read
                // straight away. Otherwise onActivityResult reads the picked file through
                // readFileToByte.
                if (options.has("Uri")) {
                    readFileToByte(Uri.parse(options.getString("Uri")));
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    if (options.has("miniType") && !options.isNull("miniType")) {
                        intent.setType(options.getString("miniType"));
                    } else {
                        intent.setType("*/*");
                    }

                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                    Intent chooserIntent = Intent.createChooser(intent, "Select File");
                    this.cordova.startActivityForResult(this, chooserIntent, RESULT_FILECHOOSER_READ_FILE);
                }
            }
            catch (Exception e){
                callback.error(e.getMessage());
            }
            return true;
        }
        else if(action.equals("filechooser_imginbase64")) {
            // openImage uses this request code, and onActivityResult converts the picked image to
            // base64 through imageBase64.
            callback = callbackContext;
            openImage(RESULT_FILECHOOSER_IMAGE_BASE64);
            return true;
        }
        else if(action.equals("sqlDB_backup")) {
            // The backup runs synchronously on this call and answers its own context directly, so
            // it does not touch the shared callback field.
            final JSONObject options = args.getJSONObject(0);

            sqlDBBackup(options, callbackContext);
            return true;
        }
        else if(action.equals("sqlDB_restore")) {
            callback = callbackContext;
            try {
                // Stored because sqlDBRestore needs the "database" name only after the chooser
                // returns, when args is no longer available.
                request_options = args.getJSONObject(0);

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                Intent chooserIntent = Intent.createChooser(intent, "Select File");
                this.cordova.startActivityForResult(this, chooserIntent, RESULT_SQLDB_RESTORE);

            }
            catch (Exception e){
                callback.error(e.getMessage());
            }
            return true;
        }
        else if(action.equals("system_sound_button")) {
            try {
                // playSoundEffect is called on the window's decor view, so it is posted to the UI
                // thread, and the context is answered from there.
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            cordova.getActivity().getWindow().getDecorView().playSoundEffect(AudioManager.FX_KEY_CLICK);
                            callbackContext.success();
                        } catch (Exception e) {
                            callbackContext.error(e.getMessage());
                        }
                    }
                });
            }
            catch (Exception e){
                callbackContext.error(e.getMessage());
            }
            return true;
        }
        else if(action.equals("system_language_preferred")) {
            Locale locale = Locale.getDefault();
            // Joins language and country with a dash, for example "pt" and "BR" give "pt-BR". A
            // locale with no country yields a trailing dash such as "en-".
            callbackContext.success(locale.getLanguage()+"-"+locale.getCountry());
            return true;
        }
        else if(action.equals("app_create")) {
            // args[0] is a key choosing the target app, and args[1] is a JSON object forwarded to
            // it as a string extra.
            String package_name = args.getString(0);
            JSONObject params = args.getJSONObject(1);
            appCreate(package_name, params, callbackContext);
            return true;
        }
        else if(action.equals("billing_init")) {
            billingInit(callbackContext);
            return true;
        }
        else if(action.equals("billing_query_purchases")) {
            queryPurchases(callbackContext);
            return true;
        }
        else if(action.equals("billing_products")) {
            billingProducts(callbackContext);
            return true;
        }
        else if(action.equals("billing_init_purchase")) {
            billingInitPurchase(args.getJSONObject(0), callbackContext);
            return true;
        }
        else if(action.equals("app_limit_init")) {
            // args[0] is an array of objects with "var" and optional "limit" and "count"; args[1]
            // forces the stored limits to be reinitialised.
            appLimitInit(args.getJSONArray(0), args.getBoolean(1), callbackContext);
            return true;
        }
        else if(action.equals("app_limit_get")) {
            appLimitGet(args.getString(0), callbackContext);
            return true;
        }
        else if(action.equals("app_limit_add")) {
            appLimitAdd(args.getString(0), args.getInt(1), callbackContext);
            return true;
        }
        else if(action.equals("app_limit_remove")) {
            appLimitRemove(args.getString(0), args.getInt(1), callbackContext);
            return true;
        }
        else if(action.equals("mail_send")) {
            mailSend(args.getJSONObject(0), callbackContext);
            return true;
        }
        // Returning false tells Cordova that this plugin does not handle the action.
        return false;
    }

    /**
     * Same chooser setup as the generic file actions, but restricted to image MIME types. The
     * caller must already have stored the context in callback, because errors are reported there.
     */
    private void openImage (int requestCode) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            Intent chooserIntent = Intent.createChooser(intent, "Select File");
            this.cordova.startActivityForResult(this, chooserIntent, requestCode);

        }
        catch (Exception e){
            callback.error(e.getMessage());
        }
    }

    /* *******************************************************
    * Billing
    ******************************************************* */

    private void billingInit(CallbackContext callbackContext) {
        // Creates a new client on each call and connects it. When setup succeeds, the caller is
        // answered by queryPurchases with the current subscriptions and stored tokens. A failed
        // setup returns the numeric response code instead.
        Log.d(LOG_BILLING, "Init client");

        if (sharedPreferences == null) {
            initSharePreferences();
        }

        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
                int responseCode = billingResult.getResponseCode();

                Log.d(LOG_BILLING, "Call purchase updated. Code: "+responseCode);

                // OK results carry the updated purchases and are processed against the stored
                // purchase context. Any other code, for example a cancelled purchase, is reported
                // as a numeric error, but only if a purchase was started through
                // billingInitPurchase.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    purchaseProccess(list, purchaseCallbackContext);
                }
                else{
                    if (purchaseCallbackContext != null) {
                        purchaseCallbackContext.error(responseCode);
                    }
                }
            }
        };

        billingClient = BillingClient.newBuilder(this.cordova.getActivity())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                callbackContext.error("DISCONNECTED");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d(LOG_BILLING, "Client conection. Code: "+billingResult.getResponseCode());

                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    queryPurchases(callbackContext);
                }
                else {
                    callbackContext.error(billingResult.getResponseCode());
                }
            }
        });
    }

    //Init purchase status
    private void queryPurchases(CallbackContext callbackContext) {
        // Without a ready client, the caller still gets a success reply with no purchase list,
        // containing only the tokens kept from earlier runs.
        if(billingClient == null || !billingClient.isReady()) {
            sendPurchaseCallback(null, callbackContext);
            return;
        }

        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List list) {
                Log.d(LOG_BILLING, "Query purchase. Length:"+list.size()+"; Code: "+billingResult.getResponseCode());
                // Only subscriptions are queried. An OK reply with no purchases wipes the stored
                // tokens, so the stored list follows the active subscriptions. An error reply
                // leaves the stored tokens untouched.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The listener receives a raw List, which is treated here as a list of
                    // Purchase.
                    List<Purchase> subscriptionList = list;

                    if (subscriptionList.size() > 0) {
                        purchaseProccess(subscriptionList, callbackContext);
                    }
                    else{
                        clearPurchaseInData();
                        sendPurchaseCallback(null, callbackContext);
                    }
                }
                else {
                    sendPurchaseCallback(null, callbackContext);
                }
            }
        };

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams
                .newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }

    private void billingProducts(CallbackContext callbackContext) {
        // Serves the cache while it is under 1800000 ms, that is 30 minutes, old. For example,
        // data fetched at T is returned at T+29 min without contacting the client, even if the
        // client is not ready.
        if (mProductDetails != null && mProductDetails.size() > 0 && (Calendar.getInstance().getTimeInMillis() - productDetailsTime) < 1800000) {
            sendListProductDetail(mProductDetails, callbackContext);
            return;
        }

        if (billingClient == null || !billingClient.isReady()) {
            callbackContext.error("CLIENT_NOT_READY");
            return;
        }

        // Only this one subscription id is queried, so the cache and the purchase lookup can hold
        // at most the products returned for it.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("subscribe_1")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
        );

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        productList
                )
                .build();

        ProductDetailsResponseListener productDetailsResponseListener =
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult result,
                                                         List<ProductDetails> listProduct) {
                        // Only a non-empty OK result refreshes the cache and its timestamp.
                        // Otherwise the caller gets the response code as the error, and the old
                        // cache is kept.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && listProduct != null && listProduct.size() > 0) {
                            productDetailsTime = Calendar.getInstance().getTimeInMillis();
                            mProductDetails = listProduct;
                            sendListProductDetail(listProduct, callbackContext);
                        }
                        else {
                            callbackContext.error(result.getResponseCode());
                        }
                    }
                };

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                productDetailsResponseListener);
    }

    /**
     * Needs billingProducts to have filled mProductDetails, and params must hold "productId" and
     * "offerToken"; a missing key ends in "JSON_EXCEPTION". The result of the purchase is
     * delivered later by the purchases-updated listener created in billingInit, not by this
     * method.
     */
    private void billingInitPurchase(JSONObject params, CallbackContext callbackContext) {
        Log.d(LOG_BILLING_Purchase, "Init Purchase");

        if (mProductDetails == null) {
            Log.e(LOG_BILLING_Purchase, "Product list empty in purchase");
            callbackContext.error("NOT_FOUND_PRODUCT");
            return;
        }

        try {
            String productId = params.getString("productId");
            String offerToken = params.getString("offerToken");

            ProductDetails productDetail = null;
            for (int i = 0; i < mProductDetails.size(); i++) {
                if ((mProductDetails.get(i).getProductId()).equals(productId)) {
                    productDetail = mProductDetails.get(i);
                    // Setting the index to the size ends the loop at the first match.
                    i = mProductDetails.size();
                }
            }

            if (productDetail == null) {
                Log.e(LOG_BILLING_Purchase, "Product not found in list of purchase");
                callbackContext.error("NOT_FOUND_PRODUCT");
                return;
            }

            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                            .setProductDetails(productDetail)
                            // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                            // for a list of offers that are available to the user
                            .setOfferToken(offerToken)
                            .build()
            );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // The context is stored before the flow is launched, so the listener can find it when
            // the purchase result comes back.
            purchaseCallbackContext = callbackContext;
            Log.d(LOG_BILLING_Purchase, "Launch billing flow to purchase");
            billingClient.launchBillingFlow(this.cordova.getActivity(), billingFlowParams);
        }
        catch (JSONException e) {
            callbackContext.error("JSON_EXCEPTION");
        }
    }

    /**
     * Flattens each product into productId, title, name, description and its offers, and each
     * offer into its token, tags and pricing phases. If a JSONException occurs, it is logged and
     * the items completed so far are still sent as a success.
     */
    private void sendListProductDetail(List<ProductDetails> listProduct, CallbackContext callbackContext) {
        JSONArray list = new JSONArray();
        try {
            for (ProductDetails product : listProduct) {
                JSONObject item = new JSONObject()
                        .put("productId", product.getProductId())
                        .put("title", product.getTitle())
                        .put("name", product.getName())
                        .put("description", product.getDescription());

                JSONArray offers = new JSONArray();
                // Offer details are read as subscription offers, which matches the SUBS-only query
                // in billingProducts.
                List<ProductDetails.SubscriptionOfferDetails> listOffers = product.getSubscriptionOfferDetails();
                for (ProductDetails.SubscriptionOfferDetails offer : listOffers) {
                    JSONObject offerObj = new JSONObject()
                            .put("token",offer.getOfferToken())
                            .put("tags",new JSONArray(offer.getOfferTags()));

                    JSONArray prices = new JSONArray();
                    if (offer.getPricingPhases() != null) {
                        List<ProductDetails.PricingPhase> listprices = offer.getPricingPhases().getPricingPhaseList();
                        for (ProductDetails.PricingPhase price : listprices) {
                            JSONObject priceObj = new JSONObject()
                                    .put("billing_cycle_count",price.getBillingCycleCount())
                                    .put("billing_period",price.getBillingPeriod())
                                    .put("formatted_price",price.getFormattedPrice())
                                    .put("price_amount_micros",price.getPriceAmountMicros())
                                    .put("price_currency_code",price.getPriceCurrencyCode());

                           // Maps the numeric recurrence mode to a name: 1 infinite, 2 finite, 3
                           // non-recurring. Any other value leaves out the recurrence_mode key.
                           if (price.getRecurrenceMode() == 2) {
                                priceObj.put("recurrence_mode", "FINITE_RECURRING");
                            }else if (price.getRecurrenceMode() == 1) {
                                priceObj.put("recurrence_mode", "INFINITE_RECURRING");
                            }else if (price.getRecurrenceMode() == 3) {
                                priceObj.put("recurrence_mode", "NON_RECURRING");
                            }

                            prices.put(priceObj);
                        }
                    }

                    offerObj
                            .put("pricing_phases", prices);

                    offers.put(offerObj);
                }

                item
                        .put("offers", offers);

                list.put(item);
            }
        } catch (JSONException e) {
            Log.e(LOG_CLASS, "Exception sendListProductDetail "+e.getMessage());
        }

        callbackContext.success(list);
    }

    /**
     * Turns each purchase into a JSON object made of its original JSON plus extra fields, and
     * records tokens of purchased items. Unacknowledged purchases are acknowledged first and their
     * token is stored only when that succeeds. The reply is sent before the acknowledgements
     * finish, so its listTokenPurchase may not yet include those tokens.
     */
    private void purchaseProccess(List<Purchase> list, CallbackContext callbackContext) {
        JSONArray listPurchase = new JSONArray();

        try {
            for (Purchase purchase : list) {
                JSONObject purchaseObj = new JSONObject(purchase.getOriginalJson())
                        .put("productIds", new JSONArray(purchase.getProducts()))
                        .put("orderId", purchase.getOrderId())
                        .put("getPurchaseState", purchase.getPurchaseState())
                        .put("PURCHASED", (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED))
                        .put("developerPayload", purchase.getDeveloperPayload())
                        .put("acknowledged", purchase.isAcknowledged())
                        .put("autoRenewing", purchase.isAutoRenewing())
                        .put("accountId", purchase.getAccountIdentifiers().getObfuscatedAccountId())
                        .put("profileId", purchase.getAccountIdentifiers().getObfuscatedProfileId())
                        .put("signature", purchase.getSignature())
                        .put("receipt", purchase.getOriginalJson().toString());

                listPurchase.put(purchaseObj);

                // Pending and other non-purchased states are listed in the reply but neither
                // acknowledged nor stored.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // handle success
                                    Log.d(LOG_BILLING, "onAcknowledgePurchaseResponse() -> Success");
                                    setPurchaseInData(purchase);
                                }
                                else {
                                    // handle error
                                    Log.e(LOG_BILLING, "Erro in acknowledge purchase response. Code: "+billingResult.getResponseCode());
                                }
                            }
                        };

                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                    }
                    else {
                        setPurchaseInData(purchase);
                    }
                }
            }
        }
        catch (JSONException e) {
            Log.e(LOG_CLASS, "Exception purchaseProccess "+e.getMessage());
        }

        // The context can be null when the purchases-updated listener fires without a purchase
        // having been started.
        if (callbackContext != null) {
            sendPurchaseCallback(listPurchase, callbackContext);
        }
    }

    /**
     * Appends the token to the JSON array stored under "listTokenPurchase" only if it is not
     * already there, so repeated calls for one purchase store it once. commit writes
     * synchronously, and any failure is silently ignored.
     */
    private void setPurchaseInData(Purchase purchase) {
        if (sharedPreferences == null) {
            initSharePreferences();
        }
        try {
            String token = purchase.getPurchaseToken();
            JSONArray list = new JSONArray(sharedPreferences.getString("listTokenPurchase", "[]"));
            boolean exist = false;
            for (int i = 0; i < list.length(); i++) {
                if (list.getString(i).equals(token)) {
                    exist = true;
                    i = list.length();
                }
            }

            if (!exist) {
                list.put(token);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("listTokenPurchase", list.toString());
                editor.commit();
            }
        }
        catch (Exception ignored) { }
    }

    /**
     * Resets the stored token list to an empty JSON array, as queryPurchases does when no
     * subscription is returned.
     */
    private void clearPurchaseInData() {
        if (sharedPreferences == null) {
            initSharePreferences();
        }
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("listTokenPurchase", new JSONArray().toString());
            editor.commit();
        }
        catch (Exception ignored) { }
    }

    /**
     * A missing key reads as "[]", and unparsable stored text also gives an empty array, so
     * callers always get an array.
     */
    private JSONArray getTokenPurchaseInData() {
        if (sharedPreferences == null) {
            initSharePreferences();
        }
        try {
            return new JSONArray(sharedPreferences.getString("listTokenPurchase", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * With a null list, JSONObject.put drops the key, so the reply then has only
     * listTokenPurchase. It always answers with success, even for billing errors.
     */
    private void sendPurchaseCallback(JSONArray list, CallbackContext callbackContext) {
        JSONObject callbackData = new JSONObject();
        try {
            callbackData.put("listPurchase", list);
            callbackData.put("listTokenPurchase", getTokenPurchaseInData());
        }
        catch (JSONException ignored) { }

        callbackContext.success(callbackData);
    }

    /* *******************************************************
     * App Limit
     ******************************************************* */
    private void appLimitInit(JSONArray vars, boolean reset, CallbackContext callbackContext) {
        // For each entry, a stored limit of 0, either absent or forced by reset, counts as unset.
        // The limit is then taken from the entry or defaults to 100, and the count from the entry
        // or defaults to 0, and both are written. Example: first {var:"x",limit:5} stores 5/0; a
        // later {var:"x",limit:10} without reset keeps 5 and the stored count.
        if (sharedPreferences == null) {
            initSharePreferences();
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        JSONObject info = new JSONObject();

        try {
            int limit; JSONObject newVar;
            JSONArray list = new JSONArray();
            for (int i = 0; i < vars.length(); i++) {
                JSONObject jObj = vars.getJSONObject(i);

                String keyLimit = VAR_APP_LIMIT+jObj.getString("var");
                String keyAppCount = VAR_APP_LIMIT_COUNT+jObj.getString("var");
                if (reset) limit = 0;
                else limit = sharedPreferences.getInt(keyLimit, 0);
                newVar = new JSONObject();

                int count = 0;
                if (limit == 0) {
                    if (jObj.has("limit")) {
                        limit = jObj.getInt("limit");
                    }
                    else{
                        limit = 100;
                    }
                    if (jObj.has("count")) {
                        count = jObj.getInt("count");
                    }
                    editor.putInt(keyLimit, limit);
                    editor.putInt(keyAppCount, count);
                }
                else{
                    count = sharedPreferences.getInt(keyAppCount, 0);
                }

                newVar.put("var_name", jObj.getString("var"));
                newVar.put("limit", limit);
                newVar.put("count", count);
                list.put(newVar);
            }

            info.put("listVars", list);

        } catch (JSONException e) { }

        editor.commit();
        callbackContext.success(info);
    }

    private void appLimitGet(String varName, CallbackContext callbackContext) {
        if (sharedPreferences == null) {
            initSharePreferences();
        }

        try {
            int limit = sharedPreferences.getInt(VAR_APP_LIMIT+varName, 0);
            int count = sharedPreferences.getInt(VAR_APP_LIMIT_COUNT+varName, 0);

            JSONObject info = new JSONObject();
            info.put("limit", limit);
            info.put("count", count);
            // Blocked once the count reaches the limit, for example limit 5 with count 5. A limit
            // of 0, meaning unset, never blocks.
            info.put("isBlocked", limit > 0 && ((limit - count) <= 0));
            callbackContext.success(info);
        }
        catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void appLimitAdd(String varName, int qtd, CallbackContext callbackContext) {
        if (sharedPreferences == null) {
            initSharePreferences();
        }

        try {
            int limit = sharedPreferences.getInt(VAR_APP_LIMIT+varName, 0);
            // Adds qtd to the stored count with no upper bound and no check on its sign, then
            // saves it and returns the same shape as appLimitGet.
            int count = sharedPreferences.getInt(VAR_APP_LIMIT_COUNT+varName, 0) + qtd;

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(VAR_APP_LIMIT_COUNT+varName, count);
            editor.commit();

            JSONObject info = new JSONObject();
            info.put("limit", limit);
            info.put("count", count);
            info.put("isBlocked", limit > 0 && ((limit - count) <= 0));
            callbackContext.success(info);
        }
        catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void appLimitRemove(String varName, int qtd, CallbackContext callbackContext) {
        if (sharedPreferences == null) {
            initSharePreferences();
        }

        try {
            int limit = sharedPreferences.getInt(VAR_APP_LIMIT+varName, 0);
            int count = sharedPreferences.getInt(VAR_APP_LIMIT_COUNT+varName, 0) - qtd;
            // Clamped at zero, so count 2 minus 5 is stored as 0.
            if (count < 0) count = 0;

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(VAR_APP_LIMIT_COUNT+varName, count);
            editor.commit();

            JSONObject info = new JSONObject();
            info.put("limit", limit);
            info.put("count", count);
            info.put("isBlocked", limit > 0 && ((limit - count) <= 0));
            callbackContext.success(info);
        }
        catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    /* *******************************************************
     * Email
     ******************************************************* */
    private void mailSend(JSONObject params, CallbackContext callbackContext) {
        try {
            // The subject is prefixed with the package name in brackets, so a subject "Bug"
            // becomes "[package] Bug". The body gets the SDK level and app version appended.
            String appName = "["+this.cordova.getActivity().getPackageName()+"]";

            String title = appName, body = "";
            if (params.has("subject") && !params.isNull("subject")) {
                title += " "+params.getString("subject");
            }
            if (params.has("body") && !params.isNull("body")) {
                body += " "+params.getString("body");
            }
            body += "\n\nAndroid: "+Build.VERSION.SDK_INT;
            try {
                PackageManager manager = cordova.getActivity().getApplicationContext().getPackageManager();
                PackageInfo info = manager.getPackageInfo(this.cordova.getActivity().getApplicationContext().getPackageName(), 0);

                body += "\nVersion: "+info.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                // Without package info, the version line reads "n/a" and the mail is still
                // composed.
                body += "\nVersion: n/a";
            }

            String[] TO = { "support@helpdesk.example" };
            // SENDTO with a bare mailto: Uri limits the handlers to email apps, and the recipient
            // comes from EXTRA_EMAIL.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, TO);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, body);

            // The activity is started only if an app can handle it, yet the caller always receives
            // success, even when no app opens or a parameter fails to parse.
            if (intent.resolveActivity(this.cordova.getActivity().getPackageManager()) != null) {
                this.cordova.getActivity().startActivity(intent);
            }
        }
        catch (JSONException ignored) { }

        callbackContext.success();
    }


    private void initSharePreferences() {
        // Uses the application context, so the preferences are not tied to the activity's
        // lifetime.
        Context context = this.cordova.getActivity().getApplicationContext();
        sharedPreferences = context.getSharedPreferences(SHARE_PACKAGE, Context.MODE_PRIVATE);
    }
    /**
     * Decodes the Uri to a bitmap and converts it with ImageUtil, answering the shared callback. A
     * bitmap that cannot be decoded gives "Can not read image".
     */
    private void imageBase64(Uri fileUri) {
        try {
            Bitmap bitmap = uriToBitmap(fileUri);
            if (bitmap != null) {
                String base64 = ImageUtil.bitmapToBase64(bitmap, 0, null, null);
                callback.success(base64);
            }
            else{
                callback.error("Can not read image");
            }
        }
        catch (Exception e){
            callback.error(e.getMessage());
        }
    }

    private void readFileToByte(final Uri fileUri) {
        // Copied into a local variable so that a later action overwriting the field cannot
        // redirect this result while the background read runs.
        final CallbackContext callback = this.callback;
        // The read runs on Cordova's thread pool, so large files do not block the calling thread.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    InputStream in = cordova.getActivity().getContentResolver().openInputStream(fileUri);
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    int nRead;
                    byte[] data = new byte[1024];
                    while ((nRead = in.read(data)) != -1) {
                        buffer.write(data, 0, nRead);
                    }

                    in.close();

                    JSONObject response = new JSONObject();
                    // JSONArray wraps each Java byte as a signed number, so byte 0xFF appears as
                    // -1 in the array.
                    response.put("byteArray", new JSONArray(buffer.toByteArray()));
                    response.put("uri", fileUri.toString());

                    // Success callback with the file data
                    callback.success(response);
                    buffer.close();
                }
                catch (Exception e) {
                    callback.error(e.getMessage());
                }
            }
        });
    }

    private void sqlDBBackup(JSONObject options, CallbackContext callbackContext) {
        try {
            String db_name = options.getString("database");

            File dbFile = cordova.getActivity().getDatabasePath(db_name);
            if (dbFile.exists()) {
                ContentResolver resolver = cordova.getActivity().getContentResolver();
                InputStream is = resolver.openInputStream(Uri.fromFile(dbFile));

                File tmpFile = File.createTempFile(db_name, ".bk", cordova.getActivity().getCacheDir());

                OutputStream output = new FileOutputStream(tmpFile);
                byte[] buffer = new byte[1024];

                int nRead;
                // read returns -1 only at end of stream, so testing > -1 stops at the same point
                // as != -1.
                while ((nRead = is.read(buffer)) > -1) {
                    output.write(buffer, 0, nRead);
                }

                output.flush();
                output.close();
                is.close();

                callbackContext.success(Uri.fromFile(tmpFile).toString());
            }
            else{
                callbackContext.error("Database not exist");
            }
        }
        catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }
    private void sqlDBRestore(Uri fileUri) {
        try {
            ContentResolver resolver = cordova.getActivity().getContentResolver();
            InputStream is = resolver.openInputStream(fileUri);

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            // SQLite database files begin with the header text "SQLite format 3", so the first
            // line is checked for the "SQLite" prefix before anything is overwritten.
            String line = reader.readLine();
            reader.close();

            if (line == null || !line.startsWith("SQLite")) {
                callback.error("Invalid file");
            }
            else{
                // The name comes from the options saved by the sqlDB_restore action; the existing
                // database is deleted and then replaced by a copy of the picked file.
                String db_name = request_options.getString("database");

                File dbFile = cordova.getActivity().getDatabasePath(db_name);
                if (dbFile.exists()) {
                    dbFile.delete();
                }

                is = cordova.getActivity().getContentResolver().openInputStream(fileUri);
                OutputStream output = new FileOutputStream(dbFile);
                byte[] buffer = new byte[1024];

                int nRead;
                while ((nRead = is.read(buffer)) > -1) {
                    output.write(buffer, 0, nRead);
                }

                output.flush();
                output.close();
                is.close();
                callback.success();
            }
        }
        catch (Exception e) {
            callback.error(e.getMessage());
        }
    }


    /**
     * Two recognised keys each select a fixed package, and any other key falls back to a third
     * default package. If that package is not installed, its store page opens instead, and only an
     * installed app receives obj as the "json" extra.
     */
    private void appCreate(String name, JSONObject obj, CallbackContext callbackContext) {
        Context context = this.cordova.getActivity().getApplicationContext();
        String appName;
        if (name.equals("INVOICE")){
            appName = "com.galdevia.invoice";
        }
        else if (name.equals("PIX")){
            appName = "com.galdevia.pix.keychain";
        }
        else {
            appName = "com.galdevia.receipt.lite.v2";
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + appName));
        }
        else {
            intent.putExtra("json", obj.toString());
        }
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        callbackContext.success();
    }

    /**
     * From Android P onward, the image is decoded from a stream, and ImageDecoder is used only
     * when the stream cannot be opened; older versions use MediaStore. Any exception returns null,
     * which imageBase64 reports as unreadable.
     */
    private Bitmap uriToBitmap(Uri fileUri) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try (InputStream in = cordova.getActivity().getContentResolver().openInputStream(fileUri)) {
                    return BitmapFactory.decodeStream(in);
                }
                catch (FileNotFoundException e) {
                    return ImageDecoder.decodeBitmap(ImageDecoder.createSource(cordova.getActivity().getContentResolver(), fileUri));
                }
            } else {
                return MediaStore.Images.Media.getBitmap(cordova.getActivity().getContentResolver(), fileUri);
            }
        }
        catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException
    {
        // One denied permission is enough to reject the whole request. An empty grantResults array
        // skips the loop and leads to success.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                callback.error("Permission Denied");
                return;
            }
        }
        if (requestCode == PERMISSION_CHECK) {
            callback.success();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch needs a stored callback. RESULT_OK passes the picked Uri to the matching
        // handler, and any other result code, such as the user backing out of the chooser, answers
        // "close".
        if (requestCode == RESULT_FILECHOOSER_OPEN && callback != null) {
            if (resultCode == Activity.RESULT_OK) {
                callback.success(data.getData().toString());
            }
            else{
                callback.error("close");
            }
        }

        else if (requestCode == RESULT_FILECHOOSER_READ_FILE && callback != null) {
            if (resultCode == Activity.RESULT_OK) {
                readFileToByte(data.getData());
            }
            else{
                callback.error("close");
            }
        }
        else if (requestCode == RESULT_FILECHOOSER_IMAGE_BASE64 && callback != null) {
            if (resultCode == Activity.RESULT_OK) {
                imageBase64(data.getData());
            }
            else{
                callback.error("close");
            }
        }
        else if (requestCode == RESULT_SQLDB_RESTORE && callback != null) {
            if (resultCode == Activity.RESULT_OK) {
                sqlDBRestore(data.getData());
            }
            else{
                callback.error("close");
            }
        }
    }
}
