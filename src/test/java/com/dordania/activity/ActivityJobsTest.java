/*
 * Drives MainActivity's calls for Unity one area per test: deep links, screen capture reports,
 * permissions, settings pages, other apps and links, clipboard and toast, and redrawing. Each test
 * launches through AppTestBase, acts on the activity directly, and checks what reached Unity
 * through sent or what Android was asked to start through the activity's shadow.
 */
package com.dordania.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.IScreenCaptureObserver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.dordania.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Executor;

public class ActivityJobsTest extends AppTestBase {

    private static Intent link(String extraData) {
        // The value is put in the extraData query parameter of a VIEW intent, which is where the
        // activity takes it from.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("com.dordania.game://open?extraData=" + extraData));
    }

    @Test
    public void deepLinkIsSentOnEachReturnToTheForeground() {
        // browserParams is static, so a value left by an earlier test in the same JVM is cleared
        // first.
        MainActivity.browserParams = "";
        ActivityController<MainActivity> controller = launch(link("abc"));
        MainActivity activity = controller.get();
        // Launching with the link sends its value to Unity once.
        assertEquals(Arrays.asList("abc"), sent("OnAndroidUrlFocusCallBack"));
        assertEquals("abc", activity.getBrowserParams());
        activity.clearBrowserParams();
        assertEquals("", activity.getBrowserParams());

        // newIntent delivers def to the running activity; the trip to the background and back must
        // then send def once more, and sent returns everything logged since the test began, hence
        // both values.
        controller.newIntent(link("def"));
        controller.pause().stop().restart().start().resume();
        assertEquals(Arrays.asList("abc", "def"), sent("OnAndroidUrlFocusCallBack"));
        // clearBrowserParams emptied the value, yet the new link restores it.
        assertEquals("def", activity.getBrowserParams());
    }

    @Test
    public void screenCaptureReachesTheCallbackRegisteredInOnStart() throws Exception {
        MainActivity activity = launch();
        // Reaches into the Activity's private screen capture handler for the observer Android
        // would notify, and calls it as the system does when the screen is captured.
        Object handler = ReflectionHelpers.getField(activity, "mScreenCaptureCallbackHandler");
        IScreenCaptureObserver observer = ReflectionHelpers.getField(handler, "mObserver");
        observer.onScreenCaptured();
        assertEquals(1, sent("DetectScreenCapture").size());

        // A device that reports API 34 without the calls still starts, and still goes to the background.
        Robolectric.buildActivity(WithoutScreenCaptureCalls.class).setup().pause().stop();
    }

    /**
     * Stands for a device whose framework reports API 34 but lacks the screen capture methods:
     * calling either one throws AbstractMethodError as such a device would.
     */
    public static class WithoutScreenCaptureCalls extends MainActivity {
        @Override
        public void registerScreenCaptureCallback(Executor executor, ScreenCaptureCallback callback) {
            throw new AbstractMethodError();
        }

        @Override
        public void unregisterScreenCaptureCallback(ScreenCaptureCallback callback) {
            throw new AbstractMethodError();
        }
    }

    @Test
    public void permissionChecksRationalesAndRequests() {
        // Permission state is kept per application, so granting and denying go through the
        // application's shadow.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        app.denyPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        // With all five denied, every check is false.
        assertFalse(activity.checkNotificationPermission());
        assertFalse(activity.checkPhoneStatePermission());
        assertFalse(activity.checkStoragePermission());

        // Each request names exactly its own permissions; storage asks for the three media ones
        // together.
        activity.requestPhoneStatePermissionOnly();
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions));
        activity.requestStoragePermissionOnly();
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO), Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions));
        activity.requestNotificationPermissionOnly();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions));

        // Rationale for one media permission is enough for the storage rationale to be true.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO, true);
        assertTrue(activity.shouldShowStoragePermissionRationale());
        assertFalse(activity.shouldShowPhoneStatePermissionRationale());
        assertFalse(activity.shouldShowNotificationPermissionRationale());
        assertTrue(activity.shouldShowPermissionRationaleWithPermission(Manifest.permission.READ_MEDIA_VIDEO));

        // Storage needs all three media permissions.
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        assertTrue(activity.checkNotificationPermission());
        assertTrue(activity.checkPhoneStatePermission());
        assertFalse(activity.checkStoragePermission());
        app.grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        assertTrue(activity.checkStoragePermission());
        // Nothing is requested once all are granted.
        activity.requestStoragePermissionOnly();
        // The last request is still the notification one from earlier, which shows storage asked
        // for nothing.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void settingsPagesOpenForThisPackage() {
        MainActivity activity = launch();
        // Notification settings carry the package as an extra, app details as a package URI.
        activity.openNotificationSettings();
        Intent notifications = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("com.dordania.game", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        activity.openAppDetailsSettings();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.dordania.game"), details.getData());
    }

    @Test
    public void otherAppsAndLinks() {
        MainActivity activity = launch();
        // Drops activities started during launch so the checks below read only their own.
        shadowOf(activity).clearNextStartedActivities();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.versionCode = 7;
        shadowOf(activity.getPackageManager()).installPackage(other);
        // The result is the installed versionCode and 0 for a package not installed; the test
        // expects 1 for the app's own package.
        assertEquals(7, activity.checkHasInstallAPK("com.example.other"));
        assertEquals(0, activity.checkHasInstallAPK("com.example.absent"));
        assertEquals(1, activity.checkHasInstallAPK("com.dordania.game"));

        // lauchApp starts the explicit component named by package and class.
        activity.lauchApp("com.example.other", "com.example.other.Main");
        assertEquals(new ComponentName("com.example.other", "com.example.other.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());

        activity.installAPK(new File(activity.getFilesDir(), "update.apk").getPath());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK path under getFilesDir is shared through the app's FileProvider as a content
        // URI, with the package-archive MIME type.
        assertEquals("content://com.dordania.game.FileProvider/files/update.apk", install.getData().toString());

        String store = "https://play.google.com/store/apps/details?id=com.dordania.game";
        activity.gotoAPPStore(store);
        // With no app resolving the store link nothing is started; once a browser is registered
        // for that exact intent, the link opens.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser);
        activity.gotoAPPStore(store);
        assertEquals(Uri.parse(store), shadowOf(activity).getNextStartedActivity().getData());

        // Any scheme is opened as a VIEW intent of that URI.
        activity.startActivityByScheme("other://open");
        Intent scheme = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, scheme.getAction());
        assertEquals(Uri.parse("other://open"), scheme.getData());
    }

    @Test
    public void clipboardRoundTripAndToast() {
        MainActivity activity = launch();
        // Nothing copied yet reads as an empty text rather than null.
        assertEquals("", activity.getTextFromClipboard());
        activity.copyTextToClipboard("player-42");
        assertEquals("player-42", activity.getTextFromClipboard());
        activity.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redrawViewInvalidatesTheUnityView() {
        MainActivity activity = launch();
        // The content view's first child is the Unity player view; its invalidated flag is cleared
        // first, since launch may already have set it.
        View unityView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(unityView).clearWasInvalidated();
        activity.redrawView();
        assertTrue(shadowOf(unityView).wasInvalidated());
    }
}
