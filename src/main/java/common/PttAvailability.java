package common;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Whether PTT audio may reach the user: not while Do Not Disturb is set to total silence.
 */
public final class PttAvailability {

    private PttAvailability() {
    }

    public static boolean isAvailable(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        return notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_NONE;
    }
}
