/*
 * Wraps the Google Play Billing client as a single instance: it connects with limited retries,
 * caches product details, receives purchase updates, reloads owned purchases and consumes them by
 * product id or by token. Results go out as JSON strings, tagged by a NotifyType value, through
 * UnityResponseHelper.payResponse, and out-of-app purchases go through pendingResponse. create()
 * must run first, directly or through the lifecycle onCreate, because every billing call checks
 * isReady() and the client only exists after it. Shared state is the purchases LiveData, the
 * product details cache and the retry counters, which the async billing callbacks and the
 * main-thread Handler both touch.
 */
package com.dordania.google;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play Billing 封装：连接重试、商品详情、购买监听、补单查询、消耗、UnityResponse 回调
 */
public class BillingClientLifecycle implements DefaultLifecycleObserver,
        PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "BillingLifecycle";

    // 单例
    private static volatile BillingClientLifecycle INSTANCE;

    /**
     * Latest known purchase list, written with postValue by onPurchasesUpdated and by each
     * INAPP+SUBS reload. The lookups read it with getValue, which can still return the old list
     * until the main thread applies a pending post.
     */
    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();
    /**
     * Product id to ready-to-use flow params, replaced as a whole map on each successful product
     * details query.
     */
    public MutableLiveData<Map<String, BillingFlowParams.ProductDetailsParams>> skusWithSkuDetails
            = new MutableLiveData<>();

    /** 商品详情缓存：sku -> ProductDetails，供 pending 通知时获取 title/description */
    private final Map<String, ProductDetails> productDetailsMap = new ConcurrentHashMap<>();

    /**
     * Returns the backing concurrent map itself, not a copy, so callers see later cache updates
     * and any writes they make change the cache.
     */
    public Map<String, ProductDetails> getProductDetailsMap() {
        return productDetailsMap;
    }

    /**
     * Double-checked locking on the volatile field. Only the first caller's Application is used;
     * later arguments are ignored. It does not connect: create() or the onCreate lifecycle event
     * must still run.
     */
    public static BillingClientLifecycle getInstance(Application app) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Stays null until create() runs, so isReady() and startConnection treat a null client as not
     * connected.
     */
    private BillingClient billingClient;
    private final Application app;
    /**
     * Retry attempts are posted here, on the main looper; destroy() clears every pending post so
     * no retry can reconnect afterwards.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Counts retries since the last successful setup; onBillingSetupFinished with OK and destroy()
     * reset it to 0.
     */
    private int retryCount = 0;
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * The delay grows with the retry number: retry 1 waits 2000 ms, retry 2 waits 4000 ms and
     * retry 3 waits 6000 ms; no fourth retry is posted.
     */
    private static final long RETRY_DELAY_MS = 2000L; // 基础延迟 2 秒

    /**
     * True from the startConnection call until the setup or disconnect callback, so that
     * overlapping calls do not start a second connection.
     */
    private boolean isConnecting = false;

    private BillingClientLifecycle(Application app) {
        this.app = app;
    }

    // ========== 生命周期 ==========

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // Ties the client to the owner's lifecycle when this object is registered as an observer.
        create();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Mirrors onCreate; only ends the connection and clears the retry state, so a later
        // create() builds a fresh client.
        destroy();
    }

    /**
     * 初始化 BillingClient
     */
    public void create() {
        // Builds a new client on each call and stores it in the shared field, then connects.
        Log.d(TAG, "create: Initializing BillingClient");

        // One-time product purchases that are still pending are delivered too;
        // processUnacknowledgedPurchases later skips them until their state is PURCHASED.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        // setListener(this) routes every purchase update to onPurchasesUpdated in this class.
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases(pendingPurchasesParams)
                .build();

        startConnection();
    }

    /**
     * Three guards make repeated calls harmless: no client, a connection already in progress, or a
     * client already ready each return without connecting.
     */
    private void startConnection() {
        if (billingClient == null) {
            Log.e(TAG, "startConnection: BillingClient is null");
            return;
        }

        if (isConnecting) {
            Log.d(TAG, "startConnection: Already connecting");
            return;
        }

        if (billingClient.isReady()) {
            Log.d(TAG, "startConnection: Already connected");
            return;
        }

        // Set before the async call so that a retry firing meanwhile stops at the guard above;
        // both state listener callbacks clear it.
        isConnecting = true;
        Log.d(TAG, "startConnection: Starting connection...");
        billingClient.startConnection(this);
    }

    /**
     * 释放 BillingClient 与 Handler
     */
    public void destroy() {
        Log.d(TAG, "destroy: Cleaning up BillingClient");
        // Passing null removes every pending retry Runnable on this Handler, not just one.
        mainHandler.removeCallbacksAndMessages(null);
        retryCount = 0;
        isConnecting = false;

        // endConnection is only called on a ready client; the field keeps the old client, and
        // isReady() reports false once it has ended.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            // 这里不构造新的 billingClient，新的会在下次 create() 里重新创建
        }
    }

    // ========== BillingClientStateListener ==========

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " - " + debugMessage);

        // Cleared before any retry is scheduled, otherwise the posted startConnection would stop
        // at its "already connecting" guard.
        isConnecting = false;

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Resetting here gives a later disconnect the full three retries again.
            retryCount = 0;
            Log.d(TAG, "BillingClient connected successfully");
        } else {
            Log.e(TAG, "BillingClient setup failed: " + debugMessage);
            // Any non-OK setup result counts as one retry toward the limit.
            retryConnection();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.w(TAG, "onBillingServiceDisconnected: Connection lost");
        // A lost connection uses the same retry budget as a failed setup; after three retries
        // without a successful setup, nothing reconnects until create() runs again.
        isConnecting = false;
        // 断开后重试
        retryConnection();
    }

    /**
     * Counts the attempt, then schedules startConnection with a linearly growing delay; once
     * retryCount reaches MAX_RETRY_COUNT it only logs.
     */
    private void retryConnection() {
        if (retryCount >= MAX_RETRY_COUNT) {
            Log.e(TAG, "retryConnection: Max retry count reached");
            return;
        }

        retryCount++;
        long delay = RETRY_DELAY_MS * retryCount; // 延迟随重试次数线性递增

        Log.d(TAG, "retryConnection: Retry " + retryCount + " in " + delay + "ms");

        // The posted startConnection re-runs its guards, so it does nothing if the client became
        // ready in the meantime.
        mainHandler.postDelayed(this::startConnection, delay);
    }

    /**
     * Every public billing entry point checks this first; it is false before create() and after
     * the connection ends.
     */
    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * PENDING and unspecified purchases return false.
     */
    private boolean isPurchased(Purchase purchase) {
        return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
    }

    // ========== 查询商品详情 ==========

    /**
     * 查询 ProductDetails：
     * - 填充 skusWithSkuDetails（供购买流程使用）
     * - 填充 productDetailsMap（供 pending 通知获取 title/description）
     */
    public void queryProductDetails(List<QueryProductDetailsParams.Product> products) {
        // Reports a Query failure at once instead of waiting for a connection.
        if (!isReady()) {
            Log.e(TAG, "queryProductDetails: BillingClient not ready");
            // Across this class SERVICE_DISCONNECTED (-1) means the client was not ready.
            queryResponseFail(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "BillingClient not ready");
            return;
        }

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        // The result arrives in the library callback; both outcomes are reported through
        // handleProductDetailsResponse.
        billingClient.queryProductDetailsAsync(
                queryParams,
                (billingResult, result) -> {
                    List<ProductDetails> productDetailsList = result.getProductDetailsList();
                    handleProductDetailsResponse(billingResult, productDetailsList);
                });
    }

    private void handleProductDetailsResponse(BillingResult billingResult,
                                              List<ProductDetails> productDetailsList) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onProductDetailsResponse: " + responseCode + ", count: " + productDetailsList.size());

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // New maps are built first, so a non-OK response leaves both the flow params and the
            // details cache as they were.
            Map<String, BillingFlowParams.ProductDetailsParams> flowParamsMap = new HashMap<>();
            Map<String, ProductDetails> newDetailsMap = new HashMap<>();

            for (ProductDetails productDetails : productDetailsList) {
                newDetailsMap.put(productDetails.getProductId(), productDetails);

                BillingFlowParams.ProductDetailsParams.Builder productParamsBuilder =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails);

                // 订阅项额外处理 offer token
                if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                    // Subscriptions use the first offer's token; with no offers the params are
                    // built without one.
                    List<ProductDetails.SubscriptionOfferDetails> offers =
                            productDetails.getSubscriptionOfferDetails();
                    if (offers != null && !offers.isEmpty()) {
                        productParamsBuilder.setOfferToken(offers.get(0).getOfferToken());
                    }
                }

                flowParamsMap.put(productDetails.getProductId(), productParamsBuilder.build());
            }

            // postValue replaces the whole map, so products missing from this query are no longer
            // available for launching.
            skusWithSkuDetails.postValue(flowParamsMap);

            // 更新缓存
            productDetailsMap.clear();
            // The cache holds only the last successful query's products; notifyPending looks up
            // titles here before querying again.
            productDetailsMap.putAll(newDetailsMap);

            // Reports OK with the number of products returned, for example 0 when none of the
            // requested ids exist.
            queryResponseSuccess(responseCode, productDetailsList.size());
        } else {
            Log.e(TAG, "onProductDetailsResponse failed: " + billingResult.getDebugMessage());
            // The library's debug message becomes errorMsg in the Query failure JSON.
            queryResponseFail(responseCode, billingResult.getDebugMessage());
        }
    }

    // ========== 查询补单 ==========

    /**
     * 查询 INAPP + SUBS 的已购列表
     */
    public void queryPurchases() {
        // Unlike the other entry points, this one only logs when not ready and sends no JSON.
        if (!isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient not ready");
            return;
        }

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // SUBS is queried inside the INAPP callback so both lists are merged before anything is
        // posted; the response codes are only logged and the lists are used either way.
        billingClient.queryPurchasesAsync(params, (billingResult, inappPurchases) -> {
            Log.d(TAG, "queryPurchases INAPP result: "
                    + billingResult.getResponseCode() + ", count: " + inappPurchases.size());

            List<Purchase> all = new ArrayList<>(inappPurchases);

            // 再查 subs
            QueryPurchasesParams subsParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();

            billingClient.queryPurchasesAsync(subsParams, (subsResult, subsPurchases) -> {
                Log.d(TAG, "queryPurchases SUBS result: "
                        + subsResult.getResponseCode() + ", count: " + subsPurchases.size());

                all.addAll(subsPurchases);
                // Posting the merged list lets later consumePurchase or consumeByToken calls find
                // these purchases in the cache.
                purchases.postValue(all);
                // Each unacknowledged, completed purchase in the reloaded list is reported as it
                // is in onPurchasesUpdated.
                processUnacknowledgedPurchases(all);
            });
        });
    }

    // ========== 购买回调 ==========

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {
        // Receives the result of flows started with launchBillingFlow, and other purchase updates
        // the library delivers to the listener.
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated: " + responseCode);

        // An OK code with a null list goes to the failure branch and is reported with code OK.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            this.purchases.postValue(purchases);
            processUnacknowledgedPurchases(purchases);
        } else {
            String debugMessage = billingResult.getDebugMessage();
            Log.e(TAG, "onPurchasesUpdated failed: " + responseCode + " - " + debugMessage);
            // Every non-OK outcome, a user cancel included, is sent as a Pay failure with the
            // library's response code.
            payResponseFail(responseCode, debugMessage);
        }
    }

    /**
     * 启动购买流程
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Returns SERVICE_DISCONNECTED without calling the library, the same code the other
        // not-ready paths report.
        if (!isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient not ready");
            return BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        }
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        Log.d(TAG, "launchBillingFlow: " + result.getResponseCode());
        // This returns only the launch result, or SERVICE_DISCONNECTED. The purchase outcome comes
        // later through onPurchasesUpdated.
        return result.getResponseCode();
    }

    // ========== 消耗 ==========

    public void consumePurchase(String sku) {
        // Looks in the cached purchase list first and only reloads purchases on a miss, so a
        // consume right after a purchase update usually needs no query.
        if (!isReady()) {
            Log.e(TAG, "consumePurchase: BillingClient not ready");
            consumeResponseFail(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, sku, "BillingClient not ready");
            return;
        }

        Purchase found = findPurchaseBySku(sku);
        if (found != null) {
            doConsume(found, sku);
            return;
        }

        Log.w(TAG, "consumePurchase: Purchase not found in cache for sku: " + sku + ", refresh and retry");
        refreshPurchasesAndConsume(sku);
    }

    /**
     * Reloads INAPP and then SUBS purchases, refreshes the cache, and then searches the fresh
     * list; a miss is reported as ITEM_NOT_OWNED.
     */
    private void refreshPurchasesAndConsume(String sku) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        // The query's response codes are ignored here; a failed query simply gives a list that
        // cannot contain the sku.
        billingClient.queryPurchasesAsync(params, (billingResult, inapp) -> {
            List<Purchase> all = new ArrayList<>(inapp);
            QueryPurchasesParams subsParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            billingClient.queryPurchasesAsync(subsParams, (subsResult, subs) -> {
                all.addAll(subs);
                purchases.postValue(all);
                // postValue 异步生效，直接在刚查到的列表里查找
                Purchase found = findPurchaseBySku(all, sku);
                // The fresh local list is searched here rather than the cache, because the
                // postValue above may not have been applied yet.
                if (found != null) {
                    doConsume(found, sku);
                } else {
                    Log.e(TAG, "consumePurchase: Purchase not found after refresh for sku: " + sku);
                    consumeResponseFail(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, sku,
                            "Purchase not found after refresh");
                }
            });
        });
    }

    /**
     * Reads the cache, which may be null before any purchases have been posted; the static
     * overload handles that.
     */
    private Purchase findPurchaseBySku(String sku) {
        return findPurchaseBySku(purchases.getValue(), sku);
    }

    /**
     * Returns the first purchase whose product ids contain the sku, so a purchase holding several
     * products matches any one of them; a null list gives null.
     */
    private static Purchase findPurchaseBySku(List<Purchase> current, String sku) {
        if (current == null) return null;
        for (Purchase p : current) {
            for (String id : p.getProducts()) {
                if (id.equals(sku)) return p;
            }
        }
        return null;
    }

    /**
     * 兜底消耗：通过 purchaseToken 匹配已购列表后执行消耗。
     */
    public void consumeByToken(String purchaseToken) {
        // Same cache-then-reload flow as consumePurchase, but keyed by purchase token.
        if (!isReady()) {
            Log.e(TAG, "consumeByToken: BillingClient not ready");
            // No sku is known yet at this point, so the failure JSON carries an empty sku.
            consumeResponseFail(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "", "BillingClient not ready");
            return;
        }

        Purchase found = findPurchaseByToken(purchaseToken);
        if (found != null) {
            // The reported sku is derived from the matched purchase's first product id.
            doConsume(found, skuOf(found));
            return;
        }

        Log.w(TAG, "consumeByToken: Purchase not found in cache, refresh and retry");
        refreshPurchasesAndConsumeByToken(purchaseToken);
    }

    /**
     * Same INAPP+SUBS reload as refreshPurchasesAndConsume, matching by token; a miss reports
     * ITEM_NOT_OWNED with an empty sku.
     */
    private void refreshPurchasesAndConsumeByToken(String purchaseToken) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, (billingResult, inapp) -> {
            List<Purchase> all = new ArrayList<>(inapp);
            QueryPurchasesParams subsParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            billingClient.queryPurchasesAsync(subsParams, (subsResult, subs) -> {
                all.addAll(subs);
                purchases.postValue(all);
                // postValue 异步生效，直接在刚查到的列表里查找
                Purchase found = findPurchaseByToken(all, purchaseToken);
                if (found != null) {
                    doConsume(found, skuOf(found));
                } else {
                    Log.e(TAG, "consumeByToken: Purchase not found after refresh");
                    consumeResponseFail(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "",
                            "Purchase not found after refresh");
                }
            });
        });
    }

    /**
     * First product id or "", for example ["gem_pack", "bonus"] gives "gem_pack" and an empty list
     * gives "".
     */
    private static String skuOf(Purchase p) {
        List<String> products = p.getProducts();
        return products.isEmpty() ? "" : products.get(0);
    }

    private Purchase findPurchaseByToken(String purchaseToken) {
        return findPurchaseByToken(purchases.getValue(), purchaseToken);
    }

    /**
     * Exact string match on the purchase token, first hit wins; a null list gives null.
     */
    private static Purchase findPurchaseByToken(List<Purchase> current, String purchaseToken) {
        if (current == null) return null;
        for (Purchase p : current) {
            if (p.getPurchaseToken().equals(purchaseToken)) return p;
        }
        return null;
    }

    /**
     * Checks readiness again because it can run later, from inside a query callback, after the
     * connection was lost.
     */
    private void doConsume(Purchase purchase, String sku) {
        if (!isReady()) {
            Log.e(TAG, "consumePurchaseByToken: BillingClient not ready");
            consumeResponseFail(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, sku, "BillingClient not ready");
            return;
        }
        Log.d(TAG, "doConsume: " + sku + " token:" + purchase.getPurchaseToken());

        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // On OK the full purchase is reported with type Consume through payResponseSuccess; any
        // other code is reported as a Consume failure with the sku passed in.
        billingClient.consumeAsync(params, (billingResult, token) -> {
            int responseCode = billingResult.getResponseCode();
            Log.d(TAG, "consumePurchase result: " + responseCode + " for sku: " + sku);

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                payResponseSuccess(purchase, responseCode, NotifyType.Consume);
            } else {
                consumeResponseFail(responseCode, sku, billingResult.getDebugMessage());
            }
        });
    }

    // ========== 工具方法 ==========

    private boolean isOutOfAppPurchase(Purchase purchase) {
        if (purchase.getAccountIdentifiers() == null) {
            return true;
        }
        String developerId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
        return developerId == null || developerId.isEmpty();
    }

    /**
     * The checks run in order: completed purchases only, then only unacknowledged ones, then a
     * signature check, then the out-of-app split. Purchases that fail the signature check are
     * dropped with a log line and no JSON.
     */
    void processUnacknowledgedPurchases(List<Purchase> all) {
        for (Purchase purchase : all) {
            // 只处理已完成购买，忽略 PENDING / UNSPECIFIED_STATE
            if (!isPurchased(purchase)) {
                Log.w(TAG, "processUnacknowledgedPurchases: skip non-purchased state: " + purchase.getPurchaseState());
                continue;
            }
            // Acknowledged purchases are skipped entirely, so reloading purchases does not report
            // them again.
            if (!purchase.isAcknowledged()) {
                if (!verifySignature(purchase)) {
                    Log.e(TAG, "payResponseSuccess: Signature verification failed, potential fraud detected");
                    continue;
                }

                // Out-of-app purchases go to notifyPending instead of a Pay success.
                if (isOutOfAppPurchase(purchase)) {
                    // 带外订单：不直接回调支付成功，改发 QueryPending 通知
                    notifyPending(purchase);
                    continue;
                }

                // Only purchases that pass every check above reach the Pay success callback.
                payResponseSuccess(purchase, BillingClient.BillingResponseCode.OK, NotifyType.Pay);
            }
        }
    }

    /**
     * Sends the purchase fields the receiver needs, with notifyType set to Pay or Consume. If a
     * put throws, whatever fields were already added are still sent.
     */
    private void payResponseSuccess(Purchase purchase, int responseCode, String notifyType) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", notifyType);
            json.put("response", responseCode);
            json.put("developerPayload",
                    purchase.getAccountIdentifiers() != null
                            && purchase.getAccountIdentifiers().getObfuscatedAccountId() != null
                            ? purchase.getAccountIdentifiers().getObfuscatedAccountId()
                            : "");
            json.put("data", purchase.getOriginalJson());
            json.put("signature", purchase.getSignature());
            json.put("purchaseToken", purchase.getPurchaseToken());
            // Only the first product id is sent, or "" for an empty product list.
            json.put("sku", purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0));
        } catch (JSONException e) {
            Log.e(TAG, "payResponseSuccess JSON error", e);
        }
        UnityResponseHelper.payResponse(json.toString());
    }

    /**
     * Returns false when the key from BillingConfig is null or empty, or when
     * Security.verifyPurchase throws, so such purchases are never reported as paid.
     */
    boolean verifySignature(Purchase purchase) {
        String key = BillingConfig.getBase64PublicKey();
        if (key == null || key.isEmpty()) {
            return false;
        }
        try {
            boolean valid = Security.verifyPurchase(
                    key,
                    purchase.getOriginalJson(),
                    purchase.getSignature());
            if (valid) {
                Log.d(TAG, "Signature verification passed for purchase: " + purchase.getOrderId());
            } else {
                Log.e(TAG, "Signature verification failed for purchase: " + purchase.getOrderId());
            }
            return valid;
        } catch (Exception e) {
            Log.e(TAG, "Signature verification exception", e);
            return false;
        }
    }

    /**
     * Builds a Pay-type failure JSON; a null message becomes "".
     */
    private void payResponseFail(int responseCode, String errorMessage) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", NotifyType.Pay);
            json.put("response", responseCode);
            json.put("errorMsg", errorMessage != null ? errorMessage : "");
        } catch (JSONException e) {
            Log.e(TAG, "payResponseFail JSON error", e);
        }
        UnityResponseHelper.payResponse(json.toString());
    }

    /**
     * Consume failures also go out through payResponse, told apart by the Consume type and the sku
     * field.
     */
    private void consumeResponseFail(int responseCode, String sku, String errorMessage) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", NotifyType.Consume);
            json.put("response", responseCode);
            json.put("sku", sku);
            json.put("errorMsg", errorMessage != null ? errorMessage : "");
        } catch (JSONException e) {
            Log.e(TAG, "consumeResponseFail JSON error", e);
        }
        UnityResponseHelper.payResponse(json.toString());
    }

    /**
     * count is the number of products in the successful response.
     */
    private void queryResponseSuccess(int responseCode, int productCount) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", NotifyType.Query);
            json.put("response", responseCode);
            json.put("count", productCount);
        } catch (JSONException e) {
            Log.e(TAG, "queryResponseSuccess JSON error", e);
        }
        UnityResponseHelper.payResponse(json.toString());
    }

    /**
     * Query failures carry the response code and errorMsg, with null turned into "".
     */
    private void queryResponseFail(int responseCode, String errorMessage) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", NotifyType.Query);
            json.put("response", responseCode);
            json.put("errorMsg", errorMessage != null ? errorMessage : "");
        } catch (JSONException e) {
            Log.e(TAG, "queryResponseFail JSON error", e);
        }
        UnityResponseHelper.payResponse(json.toString());
    }

    /**
     * 带外（out-of-app）订单：发送 QueryPending 通知，含本地化 title/description。
     * 这里不调用 acknowledge。
     */
    private void notifyPending(Purchase purchase) {
        // Uses the first product id as the sku; a cache hit answers at once, and a miss falls back
        // to async queries.
        String sku = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
        ProductDetails cached = productDetailsMap.get(sku);
        if (cached != null) {
            sendPendingResponse(purchase, sku, cached.getTitle(), cached.getDescription());
            return;
        }
        // 缓存未命中：先试 INAPP；INAPP 未命中则试 SUBS；两者都没有再降级发 null
        queryPendingProductDetails(purchase, sku, BillingClient.ProductType.INAPP);
    }

    /**
     * The pending JSON carries sku and token; title and description are added only when a title is
     * known.
     */
    private void sendPendingResponse(Purchase purchase, String sku, @Nullable String title, @Nullable String description) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", NotifyType.QueryPending);
            json.put("sku", sku);
            json.put("purchaseToken", purchase.getPurchaseToken());
            if (title != null) {
                json.put("title", title);
                json.put("description", description);
            }
        } catch (JSONException e) {
            Log.e(TAG, "QueryPendingSuccess JSON error", e);
        }
        UnityResponseHelper.pendingResponse(json.toString());
    }

    /**
     * Tries INAPP first and then SUBS by recursing once. Example: a sku that is only a
     * subscription misses on INAPP, recurses with SUBS, is cached and is reported with its title.
     * An empty sku or a client that is not ready sends a pending JSON without a title right away.
     */
    private void queryPendingProductDetails(Purchase purchase, String sku, String productType) {
        if (sku.isEmpty() || !isReady()) {
            sendPendingResponse(purchase, sku, null, null);
            return;
        }
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(productType)
                .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();

        billingClient.queryProductDetailsAsync(params, (billingResult, result) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                List<ProductDetails> details = result.getProductDetailsList();
                if (details != null && !details.isEmpty()) {
                    ProductDetails pd = details.get(0);
                    // Details found here are cached so later pending notices for the same sku need
                    // no query.
                    productDetailsMap.put(sku, pd);
                    sendPendingResponse(purchase, sku, pd.getTitle(), pd.getDescription());
                    return;
                }
            }
            // INAPP 未命中时再试 SUBS
            if (BillingClient.ProductType.SUBS.equals(productType)) {
                // Reached when the SUBS attempt also failed, so the notice goes out without a
                // title or description.
                sendPendingResponse(purchase, sku, null, null);
            } else {
                queryPendingProductDetails(purchase, sku, BillingClient.ProductType.SUBS);
            }
        });
    }

    // ========== 调试 ==========
    public void debugLaunchTestPurchase(Activity activity, String sku) {
        // Test helper: it queries one INAPP product and launches its flow with no offer token. Any
        // failure here is only logged and no JSON is sent.
        Log.d(TAG, "debugLaunchTestPurchase: sku=" + sku);
        if (!isReady()) {
            Log.e(TAG, "debugLaunchTestPurchase: BillingClient not ready");
            return;
        }

        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();

        billingClient.queryProductDetailsAsync(params, (billingResult, result) -> {
            int code = billingResult.getResponseCode();
            if (code != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "debugLaunchTestPurchase: queryProductDetails failed: " + code);
                return;
            }
            List<ProductDetails> list = result.getProductDetailsList();
            if (list == null || list.isEmpty()) {
                Log.e(TAG, "debugLaunchTestPurchase: product details empty for sku: " + sku);
                return;
            }
            ProductDetails productDetails = list.get(0);
            BillingFlowParams.ProductDetailsParams pdp =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build();
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(pdp))
                    .build();

            // Goes through launchBillingFlow, so the readiness check runs again; the purchase
            // outcome later arrives through onPurchasesUpdated.
            int launchCode = launchBillingFlow(activity, flowParams);
            Log.d(TAG, "debugLaunchTestPurchase: launch result: " + launchCode);
        });
    }

    /**
     * Values for the "type" field of every outgoing JSON; QueryPending is sent through
     * pendingResponse and the others through payResponse.
     */
    private static class NotifyType {
        public static final String Query = "GooglePlay_Query";
        public static final String Pay = "GooglePlay_Pay";
        public static final String Consume = "GooglePlay_Consume";
        public static final String QueryPending = "GooglePlay_QueryPending";
    }
}
