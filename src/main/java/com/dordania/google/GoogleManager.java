/*
 * Entry point that game code calls on an Activity. The constructor sets up billing through a
 * BillingHelper and a Play in-app review manager, and the billing methods forward to that helper.
 * Review requests run asynchronously and report a JSON code back through UnityResponseHelper: 0
 * when the review flow completes successfully, and 1 when requesting or launching it fails.
 */
package com.dordania.google;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleManager {
    private static final String TAG = "GoogleManager";
    private BillingHelper billingHelper;
    private ReviewManager reviewManager;
    private final Activity activity;

    public GoogleManager(Activity activity) {
        this.activity = activity;
        // Both services are set here, before any other method can run, so the forwarding methods
        // can use them without null checks.
        initServices(activity);
    }
    
    private void initServices(Activity activity) {
        billingInit();
        reviewManagerInit();
    }
    
    /**
     * Each call replaces billingHelper with a new helper whose init fetches the application-wide
     * lifecycle and calls create again.
     */
    public void billingInit() {
        billingHelper = new BillingHelper(activity);
        billingHelper.init();
    }
    
    public int requestPay(String customId, String productId) {
        return billingHelper.requestPay(customId, productId);
    }
    
    public int requestPayWithOffer(String customId, String productId, String offerToken) {
        return billingHelper.requestPayWithOffer(customId, productId, offerToken);
    }
    
    public void requestQuery(final String idsJson) {
        billingHelper.queryProducts(idsJson);
    }

    public void requestConsume(final String productId) {
        billingHelper.consumePurchase(productId);
    }

    public void requestConsumeByToken(final String purchaseToken) {
        billingHelper.consumeByToken(purchaseToken);
    }

    public void debugLaunchTestPurchase(final String productId) {
        // Bypasses billingHelper and goes straight to the lifecycle instance for the application.
        BillingClientLifecycle lifecycle = BillingClientLifecycle.getInstance(activity.getApplication());
        lifecycle.debugLaunchTestPurchase(activity, productId);
    }

    public boolean isBillingReady() {
        return billingHelper != null && billingHelper.isReady();
    }
    
    public void destroy() {
        if (billingHelper != null) {
            billingHelper.destroy();
        }
    }

    /**
     * Static, so it can be called without an instance; passes the message unchanged to the game's
     * pay handler.
     */
    public static void payResponse(String message) {
        UnityResponseHelper.payResponse(message);
    }
    
    public void reviewManagerInit() {
        reviewManager = ReviewManagerFactory.create(activity);
    }
    
    /**
     * Two chained asynchronous steps: requestReviewFlow obtains a ReviewInfo, then
     * launchReviewFlow shows it on this activity, and each path ends in one reviewManagerResponse
     * call.
     */
    public void requestReviewManager() {
        ReviewManager manager = reviewManager;
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(taskResponse -> {
                    // The flow has finished; report 0 on success, 1 otherwise.
                    reviewManagerResponse(!taskResponse.isSuccessful() ? 1 : 0);
                });
            } else {
                // Requesting the review flow failed.
                reviewManagerResponse(1);
            }
        });
    }
    
    /**
     * Builds an object such as {"code":0} and sends it to the game's review handler; a JSON error
     * is only logged and nothing is sent.
     */
    public void reviewManagerResponse(int code) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            UnityResponseHelper.reviewManagerResponse(jsonObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, "reviewManagerResponse: JSON error", e);
        }
    }
}
