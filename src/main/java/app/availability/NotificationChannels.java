/*
 * Looks up or builds the notification channel under one fixed ID, so lookups and new channels
 * always match.
 */
package app.availability;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public abstract class NotificationChannels {
    private static final String ID = "com.google.android.gms.availability";

    public static NotificationChannel getChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel(ID);
    }

    /**
     * Only constructs a high-importance channel with the given visible name; registering it with
     * the manager is the caller's job.
     */
    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel(ID,
                name,
                NotificationManager.IMPORTANCE_HIGH);
    }
}
