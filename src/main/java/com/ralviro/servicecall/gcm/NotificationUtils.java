/*
 * A single static helper that reaches the running application without being passed a Context, so
 * any code in the process can call it.
 */
package com.ralviro.servicecall.gcm;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

/**
 * The app's notifications.
 */
public class NotificationUtils {

    /**
     * Cancels every notification the app shows, through the running application.
     */
    public static void clearNotifications() {
        try {
            // Calls the hidden static ActivityThread.currentApplication() by reflection; if
            // reflection fails, the error is only logged and nothing is cancelled.
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (ReflectiveOperationException e) {
            Log.e(NotificationUtils.class.getSimpleName(), "no running application", e);
        }
    }
}
