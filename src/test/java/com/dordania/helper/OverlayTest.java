/*
 * These tests cover MainActivity's floating overlay and the keyboard tracking of
 * AndroidBug5497Workaround. touch() sends synthetic single-pointer events to a view. With them,
 * the first test clicks the home and shop buttons and confirms the home dialog. It then drags
 * their shared row, checks it stays clamped to the screen, and switches the buttons' states. The
 * second test fakes the window's visible frame, fires global-layout passes, and reads the keyboard
 * messages sent to Unity.
 */
package com.dordania.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dordania.AppTestBase;
import com.dordania.activity.MainActivity;

import net.talveren.unitywebview.AndroidBug5497Workaround;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

public class OverlayTest extends AppTestBase {

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, with meta state 0, at x and y in
        // the view's coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void floatingButtonsReportClicksFollowTheirStatesAndDrag() {
        MainActivity activity = launch();
        activity.CreateBackButton();
        // Idling the main looper runs any work CreateBackButton posted before the buttons are
        // looked up.
        ShadowLooper.idleMainLooper();
        // The buttons use the fixed ids 10000 (home) and 10001 (shop).
        ImageView home = activity.findViewById(10000);
        ImageView shop = activity.findViewById(10001);
        assertEquals(activity.getResources().getIdentifier("an_fh", "drawable", "com.dordania.game"),
                shadowOf(home.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getResources().getIdentifier("an_cz", "drawable", "com.dordania.game"),
                shadowOf(shop.getDrawable()).getCreatedFromResId());

        shop.performClick();
        // The shop button reports result 2 at once, with no dialog.
        assertEquals(Arrays.asList("{\"result\":2}"), sent("OnClickFloatActionButton"));
        home.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Home", shadowOf(dialog).getTitle().toString());
        assertEquals("Go back to the home page?", shadowOf(dialog).getMessage().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Home asks first; only the dialog's positive button sends result 1.
        assertEquals(Arrays.asList("{\"result\":2}", "{\"result\":1}"), sent("OnClickFloatActionButton"));

        // Both buttons sit in one row, and dragging that row moves them together.
        ViewGroup row = (ViewGroup) home.getParent();
        touch(row, MotionEvent.ACTION_DOWN, 10, 10);
        touch(row, MotionEvent.ACTION_MOVE, 40, 30);
        touch(row, MotionEvent.ACTION_MOVE, 70, 50);
        assertEquals(60f, row.getX(), 0);
        // Down at (10, 10) and the last move at (70, 50) give a delta of (60, 40), so the row,
        // starting at 0, ends at (60, 40).
        assertEquals(40f, row.getY(), 0);
        touch(row, MotionEvent.ACTION_MOVE, 100000, 50);
        DisplayMetrics screen = new DisplayMetrics();
        ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(screen);
        // A far x is clamped so the row's right edge meets the real screen width.
        assertEquals(screen.widthPixels - row.getWidth(), row.getX(), 0);
        touch(row, MotionEvent.ACTION_MOVE, 100000, 100000);
        // The y is clamped the same way, to the real screen height minus the row height.
        assertEquals(screen.heightPixels - row.getHeight(), row.getY(), 0);
        touch(row, MotionEvent.ACTION_UP, 100000, 100000);

        // State "2" hides home and leaves shop showing.
        activity.SetFloatBtnState(new String[]{"2"});
        assertEquals(View.GONE, home.getVisibility());
        assertEquals(View.VISIBLE, shop.getVisibility());
        home.performClick();
        // A click on the hidden home button opens no new dialog, and the earlier one stays closed.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(dialog.isShowing());

        View overlay = (View) row.getParent();
        activity.SetFloatActionButtonState(0);
        // State 0 makes the whole overlay INVISIBLE rather than GONE, and state 1 shows it again.
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        activity.SetFloatActionButtonState(1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void keyboardIsVisibleWhenMoreThanAQuarterIsHidden() {
        MainActivity activity = launch();
        // A one-element array lets the anonymous view read a height the test keeps changing.
        int[] visibleHeight = {0};
        View game = new View(activity) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect outRect) {
                outRect.set(0, 0, 100, visibleHeight[0]);
            }
        };
        activity.setContentView(game);
        ShadowLooper.idleMainLooper();
        // The root's full height after layout; the covered part is this minus the faked visible
        // height.
        int height = game.getRootView().getHeight();
        AndroidBug5497Workaround.assistActivity(activity);

        visibleHeight[0] = height - height / 4;
        game.getViewTreeObserver().dispatchOnGlobalLayout();
        visibleHeight[0] = height / 2;
        game.getViewTreeObserver().dispatchOnGlobalLayout();
        game.getViewTreeObserver().dispatchOnGlobalLayout();
        // With a height of 800: 600 visible covers 200, exactly a quarter, so "hidden" with 200 is
        // sent. Then 400 visible covers 400, so "visible" with 400 is sent. A repeat at the same
        // height sends nothing.
        assertEquals(Arrays.asList(String.valueOf(height / 4)), sent("KeyboardBecameHidden"));
        assertEquals(Arrays.asList(String.valueOf(height - height / 2)), sent("KeyboardBecameVisible"));
    }
}
