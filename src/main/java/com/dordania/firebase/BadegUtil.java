/*
 * Works out a launcher badge number from the notifications the app currently shows and stores it
 * on a notification about to be posted.
 */
package com.dordania.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Sets the launcher badge count on a notification before it is posted.
 */
public class BadegUtil {
    private static final BadegUtil instance = new BadegUtil();

    private BadegUtil() {
    }

    public static BadegUtil getInstance() {
        return instance;
    }

    /**
     * The count is the app's notifications still showing, plus this one.
     */
    public void showBdage(Context context, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With two of the app's notifications showing, number becomes 3.
        notification.number = notificationManager.getActiveNotifications().length + 1;
    }
}
