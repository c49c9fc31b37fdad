package net.talveren.unitywebview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

/**
 * Watches the activity's content layout and reports soft keyboard visibility
 * changes to the Unity "GameManager" object.
 */
public class AndroidBug5497Workaround {

    // To use this class, simply invoke assistActivity() on an Activity that already has its content view set.

    public static void assistActivity(Activity activity) {
        // The instance is not stored; the layout listener registered in the constructor keeps it
        // reachable.
        new AndroidBug5497Workaround(activity);
    }

    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always sends a message.
     */
    private int usableHeightPrevious;

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);

        // The content view must already be set, or there is no child to watch.
        mChildOfContent = content.getChildAt(0);

        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        possiblyResizeChildOfContent();
                    }
                });
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int rootViewOriginal = mChildOfContent.getRootView().getHeight();
            // Example: a 2000 px root with 1200 px usable gives 800, above 500, so the keyboard
            // counts as visible.
            int heightDifference = rootViewOriginal - usableHeightNow;
            // More than a quarter of the screen hidden is taken as the keyboard being shown
            if (heightDifference > (rootViewOriginal / 4)) {
                UnityPlayer.UnitySendMessage("GameManager", "KeyboardBecameVisible", String.valueOf(heightDifference));
            } else {
                UnityPlayer.UnitySendMessage("GameManager", "KeyboardBecameHidden", String.valueOf(heightDifference));
            }
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);

        // Height of the window area not covered by system windows such as the keyboard.
        return (r.bottom - r.top);
    }

}
