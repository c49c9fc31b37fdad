/*
 * These tests drive FirebaseMsg by calling onMessageReceived with built RemoteMessages. Each test
 * checks two things: the notifications recorded by Robolectric's shadow NotificationManager, and
 * the JSON texts forwarded to Unity. Before each test, a loopback HttpServer is started on a port
 * the OS picks. It serves the app's own notify_icon.png as /bg.png and answers 404 for every other
 * path, so image pushes can load a real picture or fail on purpose. Image results arrive late, so
 * posted() polls and idles the main looper until the expected count appears. The remaining tests
 * cover notification-only messages, tap intents reaching MainActivity, and token requests against
 * Firebase's store.
 */
package com.dordania.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dordania.AppTestBase;
import com.dordania.activity.MainActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class FirebaseTest extends AppTestBase {
    /**
     * A new server is created for each test and stopped in stopServer, so each test gets its own
     * port.
     */
    private HttpServer server;
    /**
     * Base URL of that server, ending in a slash, to which file names such as bg.png are appended.
     */
    private String images;
    /**
     * Built through Robolectric so it has a context and the app's resources; tests call
     * onMessageReceived on it directly.
     */
    private FirebaseMsg service;
    private NotificationManager notificationManager;

    @Before
    public void serveImagesAndCreateTheService() throws Exception {
        // The path is relative, so it resolves against the working directory and the tests must
        // run from the module root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap-xhdpi/notify_icon.png"));
        // Port 0 lets the OS choose a free port, and a backlog of 0 falls back to the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /bg.png is found; any other path, such as missing.png, gets a 404.
            boolean found = exchange.getRequestURI().getPath().equals("/bg.png");
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            // A length of -1 tells HttpServer that no body follows, so the 404 goes out empty.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            // Closing the body stream ends the exchange, so it is closed even on a 404 where
            // nothing is written.
            try (OutputStream body = exchange.getResponseBody()) {
                if (found) body.write(png);
            }
        });
        server.start();
        images = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        service = Robolectric.buildService(FirebaseMsg.class).create().get();
        notificationManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stopServer() {
        // The argument is the longest wait in seconds for open exchanges, so 0 closes at once.
        server.stop(0);
    }

    private void receive(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments pair up as key then value, so the count must be even; the last key of an odd
        // count has no value and throws.
        for (int i = 0; i < keysAndValues.length; i += 2) builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        // The service is called on the test thread, so anything it posts to the main looper only
        // runs once that looper is idled.
        service.onMessageReceived(builder.build());
    }

    /** Waits for Glide's background loads, which post their results to the main looper. */
    private List<Notification> posted(int count) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each round so
        // results posted there are applied.
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        for (int i = 0; i < 100 && notifications.size() < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            notifications = shadowOf(notificationManager).getAllNotifications();
        }
        // The count must match exactly, so an extra notification fails the test as surely as a
        // missing one.
        assertEquals(count, notifications.size());
        return notifications;
    }

    @Test
    public void plainDataMessagePostsANotificationWithBadgeAndReachesUnity() throws Exception {
        receive("Title", "Gift", "Body", "Come back for your gift");
        Notification notification = posted(1).get(0);
        assertEquals("fcm_default_channel", notification.getChannelId());
        assertEquals("Dordania", notificationManager.getNotificationChannel("fcm_default_channel").getName());
        // The icon is looked up by name in the app package com.dordania.game, so renaming the
        // mipmap breaks this check.
        assertEquals(service.getResources().getIdentifier("notify_icon", "mipmap", "com.dordania.game"),
                notification.getSmallIcon().getResId());
        assertEquals("Gift", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back for your gift", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, notification.number);

        // Unity receives the push's data as a JSON object that keeps the original keys, here Title
        // and Body.
        JSONObject data = new JSONObject(sent("OnFirebaseMsgReceived").get(0));
        assertEquals("Gift", data.getString("Title"));
        assertEquals("Come back for your gift", data.getString("Body"));

        receive("Title", "Again", "Body", "Second");
        List<Notification> both = posted(2);
        // The two badge numbers must sum to 3, that is 1 and 2, whatever order the manager lists
        // the notifications in.
        assertEquals(3, both.get(0).number + both.get(1).number);
    }

    @Test
    public void imageMessagesCarryTheLoadedPictureOrFallBackToPlain() throws Exception {
        receive("Title", "Sale", "Body", "Half price", "bgImgUrl", images + "bg.png");
        Notification withText = posted(1).get(0);
        // A picture in the extras shows the image loaded and was attached to the notification.
        assertNotNull(withText.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Sale", withText.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", withText.extras.getString(Notification.EXTRA_TEXT));

        // Clearing the manager lets posted(1) count only the next push.
        notificationManager.cancelAll();
        receive("Title", "Sale", "bgImgUrl", images + "bg.png");
        Notification imageOnly = posted(1).get(0);
        assertNotNull(imageOnly.extras.get(Notification.EXTRA_PICTURE));
        // With no Body in the data, the image notification carries no text.
        assertNull(imageOnly.extras.getCharSequence(Notification.EXTRA_TEXT));

        notificationManager.cancelAll();
        receive("Title", "Sale", "Body", "Half price", "bgImgUrl", images + "missing.png");
        Notification fallback = posted(1).get(0);
        // missing.png gets a 404, so the load fails and a plain notification with the body is
        // posted instead.
        assertNull(fallback.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Half price", fallback.extras.getString(Notification.EXTRA_TEXT));
        // Each of the three pushes reached Unity once, whether or not its image loaded.
        assertEquals(3, sent("OnFirebaseMsgReceived").size());

        // A plain push posted while an image still loads leaves the image one its own data.
        notificationManager.cancelAll();
        receive("Title", "Sale", "bgImgUrl", images + "bg.png", "gift", "coins");
        receive("Title", "Gift", "gift", "gems");
        for (Notification notification : posted(2)) {
            // Each notification is matched to its push by title, because posted() makes no promise
            // about order.
            String gift = notification.extras.getString(Notification.EXTRA_TITLE).equals("Sale") ? "coins" : "gems";
            // The tap intent saved in the notification's PendingIntent must carry that push's own
            // gift extra.
            assertEquals(gift, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("gift"));
        }
        List<String> texts = sent("OnFirebaseMsgReceived");
        // Index 3 is the later plain gems push and index 4 the earlier coins image push, so the
        // image push reaches Unity after a push received after it.
        assertEquals("gems", new JSONObject(texts.get(3)).getString("gift"));
        assertEquals("coins", new JSONObject(texts.get(4)).getString("gift"));
    }

    @Test
    public void belowAndroidSTheBrandsLayoutShowsTitleAndTextOrOnlyTheImage() throws Exception {
        // Runs at API 30, below S, where the brand-specific custom layouts apply.
        sdk(Build.VERSION_CODES.R);
        // Brand and model select the layout: a xiaomi device with an image gets the mi layout
        // without an icon.
        ShadowBuild.setBrand("xiaomi");
        ShadowBuild.setModel("Redmi Note 9");
        receive("Title", "Sale", "Body", "Half price", "bgImgUrl", images + "bg.png");
        Notification first = posted(1).get(0);
        RemoteViewsCheck mi = new RemoteViewsCheck(first);
        assertEquals(mi.id("layout_sdk_notify_mi_noicon", "layout"), first.contentView.getLayoutId());
        assertEquals("Sale", mi.text("notify_title"));
        assertEquals("Half price", mi.text("notify_content"));
        // In the noicon layout, the icon view is hidden.
        assertEquals(View.GONE, mi.view.findViewById(mi.id("notify_icon", "id")).getVisibility());

        // Only the brand changes and the Redmi model stays set, yet honor selects the hw layout.
        ShadowBuild.setBrand("honor");
        notificationManager.cancelAll();
        receive("Title", "Sale", "bgImgUrl", images + "bg.png");
        Notification second = posted(1).get(0);
        RemoteViewsCheck honor = new RemoteViewsCheck(second);
        assertEquals(honor.id("layout_sdk_notify_hw_noicon", "layout"), second.contentView.getLayoutId());
        // Without a body, the title view is hidden as well, so only the image shows.
        assertEquals(View.GONE, honor.view.findViewById(honor.id("notify_title", "id")).getVisibility());
    }

    /**
     * Inflates a notification's contentView into a throwaway FrameLayout so its texts and
     * visibilities can be read like ordinary views.
     */
    private class RemoteViewsCheck {
        final View view;

        RemoteViewsCheck(Notification notification) {
            view = notification.contentView.apply(service, new FrameLayout(service));
        }

        int id(String name, String type) {
            // Resources are found by name in the app package; a name not in it gives 0.
            return service.getResources().getIdentifier(name, type, "com.dordania.game");
        }

        String text(String name) {
            // An id absent from the layout makes findViewById return null, and the test fails with
            // an exception.
            return ((TextView) view.findViewById(id(name, "id"))).getText().toString();
        }
    }

    @Test
    public void notificationOnlyMessageGoesToUnityAndPostsNothing() throws Exception {
        // RemoteMessage.Builder cannot set the notification part. The bundle is built by hand with
        // FCM's gcm.n. keys, and gcm.n.e set to 1 marks the message as carrying a notification.
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", "m-1");
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "News");
        bundle.putString("gcm.n.body", "Update ready");
        service.onMessageReceived(new RemoteMessage(bundle));

        // Notification-only messages reach Unity with lowercase messageId, title and body keys,
        // unlike the data keys of other pushes.
        JSONObject json = new JSONObject(sent("OnFirebaseMsgReceived").get(0));
        assertEquals("m-1", json.getString("messageId"));
        assertEquals("News", json.getString("title"));
        assertEquals("Update ready", json.getString("body"));
        // Nothing is posted for this kind of message, so the forwarded JSON is its only effect.
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void pushTapIntentsAtCreateAndAsNewIntentReachUnity() throws Exception {
        // The google.message_id extra makes the intent look like a push tap.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("google.message_id", "m-2").putExtra("gift", "coins");
        ActivityController<MainActivity> controller = launch(tap);
        assertEquals("coins", new JSONObject(sent("OnFirebaseMsgReceived").get(0)).getString("gift"));

        // An intent without google.message_id is not treated as a push, so nothing new is sent.
        controller.newIntent(new Intent().putExtra("gift", "gems"));
        assertEquals(1, sent("OnFirebaseMsgReceived").size());
        controller.newIntent(new Intent().putExtra("google.message_id", "m-3").putExtra("gift", "gems"));
        List<String> texts = sent("OnFirebaseMsgReceived");
        assertEquals(2, texts.size());
        // The forwarded JSON keeps the extra's own key, google.message_id, not the messageId used
        // for received messages.
        assertEquals("m-3", new JSONObject(texts.get(1)).getString("google.message_id"));
    }

    @Test
    public void tokenReachesUnityFromFirebasesStoreAndNothingIsSentWithoutOne() throws Exception {
        // Clears FirebaseMessaging's token store through reflection, so the first round has no
        // token to hand out.
        ReflectionHelpers.callStaticMethod(FirebaseMessaging.class, "clearStoreForTest");
        MainActivity activity = launch();
        activity.reqFirebaseToken();
        activity.subscribeFirebaseTopic("news");
        activity.unsubscribeFirebaseTopic("news");
        // A fixed 500 ms wait gives background token work time to answer; the check is that
        // nothing arrived.
        Thread.sleep(500);
        assertTrue(sent("OnFirebaseTokenRsp").isEmpty());

        // The token that Play services hands out, as it leaves it in Firebase's store (sender 0 of google_app_id).
        ReflectionHelpers.callStaticMethod(FirebaseMessaging.class, "clearStoreForTest");
        // commit() writes synchronously, so the entry is in place before the token request reads
        // the store.
        activity.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit().putString("|T|0|*",
                "{\"token\":\"tok-1\",\"appVersion\":\"1\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();
        activity.reqFirebaseToken();
        List<String> texts = sent("OnFirebaseTokenRsp");
        // Polls up to 100 times at 50 ms, since the token answer arrives off the test thread.
        for (int i = 0; i < 100 && texts.isEmpty(); i++) {
            Thread.sleep(50);
            texts = sent("OnFirebaseTokenRsp");
        }
        assertFalse(texts.isEmpty());
        // Every reply, not only the first, must carry the stored token.
        for (String text : texts) assertEquals("tok-1", new JSONObject(text).getString("token"));
    }
}
