/*
 * These tests cover MainActivity's billing and review entry points with no Play Store or billing
 * connection. Queries, pays and consumes answer with not-ready failures. Purchase updates are fed
 * straight into BillingClientLifecycle, and the tests check what each one forwards to Unity.
 * Security.verifyPurchase is exercised with a freshly generated RSA key pair. Answers are read as
 * JSON from the texts recorded for each Unity method name.
 */
package com.dordania.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dordania.AppTestBase;
import com.dordania.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;
import java.util.List;

public class GooglePlayTest extends AppTestBase {

    /**
     * The list itself is used as the failure message, so an unexpected count shows what arrived.
     */
    private static JSONObject only(List<String> texts) throws Exception {
        assertEquals(texts.toString(), 1, texts.size());
        return new JSONObject(texts.get(0));
    }

    @Test
    public void queryReachesUnityAndMalformedJsonSendsNothing() throws Exception {
        MainActivity activity = launch();
        // The query list mixes bare product ids with objects that give an id and a type.
        activity.requestGooglePlayQuery("[\"coin_100\", {\"id\":\"vip\",\"type\":\"subs\"}]");
        JSONObject query = only(sent("OnAndroidPayResponse"));
        assertEquals("GooglePlay_Query", query.getString("type"));
        // -1 is BillingResponseCode.SERVICE_DISCONNECTED, sent once for the whole list.
        assertEquals(-1, query.getInt("response"));

        activity.requestGooglePlayQuery("[\"coin_100\", {\"type\":\"subs\"}]");
        activity.requestGooglePlayQuery("not json");
        // An object without an id and a text that is not JSON both send nothing, so the count
        // stays at 1.
        assertEquals(1, sent("OnAndroidPayResponse").size());
    }

    @Test
    public void payAnswersNotReadyInTheGoogleChannelAndInitFailedElsewhere() throws Exception {
        assertEquals(BillingHelper.ERROR_NOT_READY, launch().requestGooglePlayPay("coin_100", "order-7"));
        assertEquals(BillingHelper.ERROR_NOT_READY, launch().requestGooglePlayPayWithOffer("vip", "order-8", "offer"));

        // CHANNEL_ID is read from the application's meta-data and changed before the third launch
        // only.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.dordania.game").applicationInfo.metaData.putInt("CHANNEL_ID", 20002);
        // Outside the Google channel, the pay call returns 101 instead of the not-ready code.
        assertEquals(101, launch().requestGooglePlayPay("coin_100", "order-7"));
    }

    @Test
    public void consumeByProductAndByTokenFailWhileNotReady() throws Exception {
        MainActivity activity = launch();
        activity.requestGooglePlayConsume("coin_100");
        activity.requestGooglePlayConsumeByToken("token-1");
        List<String> texts = sent("OnAndroidPayResponse");
        assertEquals(2, texts.size());
        JSONObject byProduct = new JSONObject(texts.get(0));
        assertEquals("GooglePlay_Consume", byProduct.getString("type"));
        assertEquals(-1, byProduct.getInt("response"));
        assertEquals("coin_100", byProduct.getString("sku"));
        // A consume by token names no product, so its reply carries an empty sku.
        assertEquals("", new JSONObject(texts.get(1)).getString("sku"));
    }

    private static Purchase purchase(int state) throws Exception {
        // Billing reads purchaseState 4 as pending and 0 as purchased. The signature is a fixed
        // string that no key in this test signed.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.dordania.game\",\"productId\":\"coin_100\","
                + "\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"token-1\","
                + "\"obfuscatedAccountId\":\"order-7\",\"acknowledged\":false}", "c2lnbmF0dXJl");
    }

    private static BillingResult result(int code) {
        // The debug message embeds the code, so errorMsg can be matched; USER_CANCELED, which is
        // 1, gives "store said 1".
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("store said " + code).build();
    }

    @Test
    public void purchaseUpdatesReachUnityOnlyAsFailuresWithoutAValidSignature() throws Exception {
        launch();
        BillingClientLifecycle billing = BillingClientLifecycle.getInstance(RuntimeEnvironment.getApplication());
        // Purchased but signed with no key of ours; pending (state 4) is skipped before any check.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase(0)));
        // Neither purchase forwards anything: the purchased one fails its signature check, and the
        // pending one is dropped first.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase(4)));
        assertTrue(sent("OnAndroidPayResponse").isEmpty());
        assertTrue(sent("OnGooglePendingResponse").isEmpty());

        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        // A null purchase list sends one reply for each update, even when the code is OK.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), null);
        List<String> texts = sent("OnAndroidPayResponse");
        assertEquals(2, texts.size());
        JSONObject canceled = new JSONObject(texts.get(0));
        assertEquals("GooglePlay_Pay", canceled.getString("type"));
        assertEquals(BillingResponseCode.USER_CANCELED, canceled.getInt("response"));
        assertEquals("store said 1", canceled.getString("errorMsg"));
        assertEquals(BillingResponseCode.OK, new JSONObject(texts.get(1)).getInt("response"));
    }

    @Test
    public void verifyPurchaseAcceptsOnlyTheSignedDataUnderItsKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit pair generated on each run, so no key needs to be stored in the test.
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String data = purchase(0).getOriginalJson();
        // SHA1withRSA is the scheme Play uses to sign purchase data.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes());
        // Base64.DEFAULT wraps lines and ends with a newline, so a pass also shows that
        // verifyPurchase accepts such text.
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Changing the product id in the data breaks the signature.
        assertFalse(Security.verifyPurchase(key, data.replace("coin_100", "coin_999"), signature));
        assertFalse(Security.verifyPurchase(key, data, "c2lnbmF0dXJl"));
        assertFalse(Security.verifyPurchase(key, data, ""));
        // An empty signature or an empty key is rejected instead of throwing.
        assertFalse(Security.verifyPurchase("", data, signature));
    }

    @Test
    public void reviewAnswersOneWithoutThePlayStore() throws Exception {
        launch().requestGoogleReviewManager();
        List<String> texts = sent("OnGoogleReviewsResponse");
        // Polls up to 50 times at 100 ms, because the review answer arrives off the test thread.
        for (int i = 0; i < 50 && texts.isEmpty(); i++) {
            Thread.sleep(100);
            texts = sent("OnGoogleReviewsResponse");
        }
        assertEquals(1, only(texts).getInt("code"));
    }
}
