/*
 * Wraps a Context and passes channel creation, posting and cancelling of notifications to the
 * system NotificationManager. Posting and cancelling both use an integer id, so a repeated id
 * replaces or removes the earlier notification.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;

public class NotificationHelper extends ContextWrapper {
    NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        super(context);
        // The manager is looked up once here and reused by every method, so the context must be
        // able to supply system services.
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    public void createChannel(NotificationChannel notificationChannel) {
        this.notificationManager.createNotificationChannel(notificationChannel);
    }

    public void postNotification(int id, Notification notification) {
        this.notificationManager.notify(id, notification);
    }

    public void cancelNotification(int id) {
        this.notificationManager.cancel(id);
    }
}
