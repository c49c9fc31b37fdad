/*
 * Checks one launch end to end: the Unity player fills the content view and becomes
 * UnityPlayer.currentActivity, the channel and the googleManager field are set, notification
 * permission is requested, and the foreground listener has run. It then destroys the activity and
 * checks that its image observer and lifecycle callbacks are gone.
 */
package com.dordania.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.dordania.AppTestBase;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityStartTest extends AppTestBase {

    @Test
    public void startShowsUnityInTheGoogleChannelAndDestroyUnregisters() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals("20001", activity.getChannelId());
        assertNotNull(ReflectionHelpers.getField(activity, "googleManager"));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Object screenShotHelper = ReflectionHelpers.getField(activity, "screenShotHelper");
        // The foreground listener has fired.
        assertEquals(false, ReflectionHelpers.getField(screenShotHelper, "isOnBack"));

        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.getContentResolver())
                .getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
        // Unregistered: another activity coming to the front no longer reaches the listener.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(true, ReflectionHelpers.getField(screenShotHelper, "isOnBack"));
    }
}
