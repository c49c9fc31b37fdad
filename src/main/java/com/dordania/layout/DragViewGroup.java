/*
 * A LinearLayout the user can drag around the screen. The real display size is read at
 * construction and again on each configuration change, and it bounds every move.
 * onInterceptTouchEvent records the press point in raw screen coordinates and takes over the
 * gesture once the pointer has moved. onTouchEvent then shifts the view with setX/setY by each raw
 * delta, clamped to the screen. Both handlers share lastX/lastY, so ACTION_DOWN must pass through
 * the intercept before moves are applied.
 */
package com.dordania.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * 继承自LinearLayout，可拖拽
 * 只作为一个简单使用，样式由调用者布局
 */
public class DragViewGroup extends LinearLayout{
    /**
     * Raw screen coordinates of the previous pointer position; onTouchEvent measures each step
     * from here.
     */
    private int lastX;
    private int lastY;
    /**
     * Full display size in pixels from getRealMetrics, system bar areas included; these are the
     * drag bounds.
     */
    private int screenWidth, screenHeight;
    private Context m_context;

    public DragViewGroup(Context context) {
        this(context, null);
        m_context = context;
    }

    public DragViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_context = context;

        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(outMetrics);
        screenHeight = outMetrics.heightPixels;
        screenWidth = outMetrics.widthPixels;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        float x = getX();//在横竖屏切换时，有概率x、y都超出屏幕的宽、高.
        float y = getY();
        // Only an origin past the new edge is pulled back. Example: after rotating to 2340x1080, a
        // view at y=1500 with height 200 moves to 1080-200=880.
        if (x > screenWidth) {
            x = screenWidth - getWidth();
        }
        if (y > screenHeight) {
            y = screenHeight - getHeight();
        }
        setX(x);
        setY(y);
    }

    /**
     * True while the current gesture has moved; this decides onInterceptTouchEvent's return value.
     */
    private boolean isDrag;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                isDrag = true;//移动中重置状态为可拖拽
                int dx = (int) event.getRawX() - lastX;
                int dy = (int) event.getRawY() - lastY;
                // With int deltas the truncated distance is 0 only when dx and dy are both 0, so a
                // 1-pixel move already counts as a drag. lastX/lastY are not updated here, so the
                // distance is measured from the press point.
                if ((int) Math.sqrt(dx * dx + dy * dy) == 0) {
                    isDrag = false;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                isDrag = false;
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;

            case MotionEvent.ACTION_UP:
                break;

            default:
                break;
        }
        // Returning true takes the gesture from the children: they get ACTION_CANCEL and the
        // following events come to onTouchEvent. A press with no movement stays with the children,
        // so taps still reach them.
        return isDrag() || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                int dx = (int) event.getRawX() - lastX;
                int dy = (int) event.getRawY() - lastY;

                // Example: getX()=100, lastX=500, raw x=530 gives left=130; with width 200 on a
                // 1080-wide screen, left is capped at 880.
                float left = getX() + dx;
                float top = getY() + dy;

                // 设置浮动可拖拽区域
                if (left < 0) {
                    left = 0;
                } else if (left > screenWidth - getWidth()) {
                    left = screenWidth - getWidth();
                }
                if (top < 0) {
                    top = 0;
                } else if (top + getHeight() > screenHeight) {
                    top = screenHeight - getHeight();
                }
                setX(left);
                setY(top);
                // Storing the new point makes the next delta incremental instead of measured from
                // the press.
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private boolean isDrag() {
        return isDrag;
    }
}
