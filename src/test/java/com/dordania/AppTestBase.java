/*
 * Each test starts with a fresh Firebase, initialised by its provider, and an empty log; launch
 * then builds MainActivity through its full start, and sent reads back what it sent to Unity. sdk
 * and restoreSdk bracket tests that fake an older Android version.
 */
package com.dordania;

import android.content.Intent;
import android.os.Build;

import com.dordania.activity.MainActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does: Firebase's start-up provider first, then the activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startApp() {
        // The default FirebaseApp is static and would survive from an earlier test, so it is
        // removed before the provider initialises it again.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        ShadowLog.clear();
    }

    @After
    public void restoreSdk() {
        // 35 is the runtime's own level, so after each test SDK_INT matches the runtime again.
        sdk(Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }

    /** Makes the code take its branches for an older Android; the runtime stays SDK 35. */
    protected static void sdk(int level) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    protected static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    protected static MainActivity launch() {
        return launch(null).get();
    }

    /** The texts sent to Unity under this method name, in order, once the main looper has run. */
    protected static List<String> sent(String method) {
        // Tasks posted to the main thread run first, so their messages are logged; e.g. GO,
        // ShowTip and hello joined by tabs counts under ShowTip as hello.
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            String[] parts = item.msg.split("\t", 3);
            if (parts[1].equals(method)) texts.add(parts[2]);
        }
        return texts;
    }
}
