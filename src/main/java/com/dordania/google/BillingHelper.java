/*
 * Wraps the shared BillingClientLifecycle for one Activity and turns calls from the game into
 * billing requests. init must run first: it fetches the lifecycle for the application and creates
 * it, and until then the request methods return ERROR_NOT_INITIALIZED or just log. queryProducts
 * parses a JSON list of product ids and asks the lifecycle to load product details and current
 * purchases. requestPay later looks up those loaded details, picks a subscription offer when
 * needed, and launches the purchase flow, returning either an error code from this class or the
 * lifecycle's result.
 */
package com.dordania.google;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
    private static final String TAG = "BillingHelper";
    
    /**
     * Returned by requestPayWithOffer in place of launchBillingFlow's result: the first and fourth
     * come from the setup guards, the others from the product lookup and the offer check.
     */
    public static final int ERROR_NOT_INITIALIZED = 102;
    public static final int ERROR_PRODUCT_NOT_FOUND = 103;
    public static final int ERROR_PRODUCT_DETAILS_EMPTY = 104;
    public static final int ERROR_NOT_READY = 105;
    public static final int ERROR_OFFER_NOT_FOUND = 106;
    
    private final Activity activity;
    /**
     * Null until init runs; each method after init checks it for null before use.
     */
    private BillingClientLifecycle billingClientLifecycle;
    
    public BillingHelper(Activity activity) {
        this.activity = activity;
    }
    
    public void init() {
        billingClientLifecycle = BillingClientLifecycle.getInstance(activity.getApplication());
        billingClientLifecycle.create();
        Log.d(TAG, "init: BillingClient initialized");
    }
    
    public boolean isReady() {
        return billingClientLifecycle != null && billingClientLifecycle.isReady();
    }
    
    /**
     * Same as requestPayWithOffer with no token, so a subscription falls back to its first offer.
     */
    public int requestPay(String accountId, String productId) {
        return requestPayWithOffer(accountId, productId, null);
    }
    
    public int requestPayWithOffer(String accountId, String productId, String offerToken) {
        if (billingClientLifecycle == null) {
            Log.e(TAG, "requestPay: Not initialized");
            return ERROR_NOT_INITIALIZED;
        }
        
        if (!billingClientLifecycle.isReady()) {
            Log.e(TAG, "requestPay: Not ready");
            return ERROR_NOT_READY;
        }
        
        Map<String, ProductDetails> productDetailsMap = billingClientLifecycle.getProductDetailsMap();
        if (productDetailsMap.isEmpty()) {
            Log.e(TAG, "requestPay: Product details not available");
            return ERROR_PRODUCT_DETAILS_EMPTY;
        }
        
        ProductDetails productDetails = productDetailsMap.get(productId);
        if (productDetails == null) {
            Log.e(TAG, "requestPay: Product not found: " + productId);
            return ERROR_PRODUCT_NOT_FOUND;
        }
        
        ProductDetailsParams.Builder paramsBuilder = ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        
        // 订阅商品需要设置 offerToken
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            // A given token must match one of the product's offers or the call fails with
            // ERROR_OFFER_NOT_FOUND. A null or empty token takes the first listed offer; for
            // example, offers [A, B] with no token selects A.
            if (offerToken != null && !offerToken.isEmpty()) {
                // 验证 offerToken 是否存在
                if (!isValidOfferToken(productDetails, offerToken)) {
                    Log.e(TAG, "requestPay: Invalid offer token: " + offerToken);
                    return ERROR_OFFER_NOT_FOUND;
                }
            } else {
                // 如果没有提供 offerToken，使用默认的（第一个）
                List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = 
                    productDetails.getSubscriptionOfferDetails();
                if (offerDetailsList != null && !offerDetailsList.isEmpty()) {
                    offerToken = offerDetailsList.get(0).getOfferToken();
                }
            }
            
            // Stays null only when a subscription lists no offers, and then no offer token is set;
            // in-app products never reach this branch.
            if (offerToken != null) {
                paramsBuilder.setOfferToken(offerToken);
            }
        }
        
        List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(paramsBuilder.build());
        
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(accountId)
                .build();
        
        return billingClientLifecycle.launchBillingFlow(activity, billingFlowParams);
    }
    
    /**
     * Linear search over the product's subscription offers for an exact token match; a product
     * with no offer list yields false.
     */
    private boolean isValidOfferToken(ProductDetails productDetails, String offerToken) {
        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = 
            productDetails.getSubscriptionOfferDetails();
        
        if (offerDetailsList == null) {
            return false;
        }
        
        for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList) {
            if (offerDetails.getOfferToken().equals(offerToken)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Parsing finishes before either query is sent, so malformed JSON is only logged and neither
     * the details query nor the purchases query runs.
     */
    public void queryProducts(String idsJson) {
        if (billingClientLifecycle == null) {
            Log.e(TAG, "queryProducts: Not initialized");
            return;
        }
        
        try {
            List<QueryProductDetailsParams.Product> products = parseProductList(idsJson);
            billingClientLifecycle.queryProductDetails(products);
            billingClientLifecycle.queryPurchases();
        } catch (JSONException e) {
            Log.e(TAG, "queryProducts: Invalid JSON", e);
        }
    }
    
    /**
     * Accepts a JSON array of bare id strings, treated as in-app, or objects with a required "id"
     * and an optional "type". A type of subs or subscription, in any case, marks a subscription,
     * and anything else is in-app. Items of other kinds, such as numbers, are skipped. Example:
     * ["coins", {"id":"vip","type":"SUBS"}] gives coins as INAPP and vip as SUBS. An object
     * without an id throws JSONException, which aborts the whole list.
     */
    private List<QueryProductDetailsParams.Product> parseProductList(String idsJson) throws JSONException {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        
        JSONArray jsonArray = new JSONArray(idsJson);
        for (int i = 0; i < jsonArray.length(); i++) {
            Object item = jsonArray.get(i);
            String id;
            String type = BillingClient.ProductType.INAPP;
            
            if (item instanceof String) {
                id = (String) item;
            } else if (item instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) item;
                id = jsonObject.getString("id");
                String itemType = jsonObject.optString("type", "inapp").toLowerCase();
                if ("subs".equals(itemType) || "subscription".equals(itemType)) {
                    type = BillingClient.ProductType.SUBS;
                } else {
                    type = BillingClient.ProductType.INAPP;
                }
            } else {
                continue;
            }
            
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(type)
                    .build());
        }
        
        return products;
    }
    
    /**
     * Consumes by product id through the lifecycle; consumeByToken below does the same with a
     * purchase token.
     */
    public void consumePurchase(String productId) {
        if (billingClientLifecycle != null) {
            billingClientLifecycle.consumePurchase(productId);
        } else {
            Log.e(TAG, "consumePurchase: Not initialized");
        }
    }
    
    public void consumeByToken(String purchaseToken) {
        if (billingClientLifecycle != null) {
            billingClientLifecycle.consumeByToken(purchaseToken);
        } else {
            Log.e(TAG, "consumeByToken: Not initialized");
        }
    }
    
    public void destroy() {
        // Destroys the shared lifecycle, but the field keeps its reference.
        if (billingClientLifecycle != null) {
            billingClientLifecycle.destroy();
            Log.d(TAG, "destroy: BillingClient destroyed");
        }
    }
}
