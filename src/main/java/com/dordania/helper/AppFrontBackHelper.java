/*
 * Counts activities between their start and stop callbacks and reports only the transitions:
 * onFront when the count rises from 0 to 1, onBack when it falls back to 0. register stores the
 * listener and hooks the callbacks into the Application, so it must run before the first activity
 * starts, since an activity already started then is never counted. unRegister detaches the
 * callbacks but keeps the listener and the count.
 */
package com.dordania.helper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when the app's activities come to the foreground and when they have all left it, by
 * counting started activities.
 */
public class AppFrontBackHelper {
    private OnAppStatusListener mOnAppStatusListener;
    private int activityStartCount = 0;

    public void register(Application application, OnAppStatusListener listener) {
        // Set before the callbacks are registered, since they call the listener without a null
        // check.
        mOnAppStatusListener = listener;
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    public void unRegister(Application application) {
        application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    private final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            activityStartCount++;
            // Moving from activity A to activity B fires nothing: B starts (count 2) before A
            // stops (count 1).
            if (activityStartCount == 1) {
                mOnAppStatusListener.onFront();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityStartCount--;
            if (activityStartCount == 0) {
                mOnAppStatusListener.onBack();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public interface OnAppStatusListener {
        void onFront();

        void onBack();
    }
}
