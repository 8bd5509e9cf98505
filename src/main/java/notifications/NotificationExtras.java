/*
 * Static helpers that tag NotificationCompat builders. Two write string entries into the builder's
 * extras Bundle, and one sets an action's semantic action. Each checks its arguments first and
 * throws before the builder is changed.
 */
package notifications;

import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.security.InvalidParameterException;

public class NotificationExtras {
    /**
     * Extra holding the current stage of a call notification, as a {@link String}.
     */
    private static final String CALL_STAGE_EXTRA_KEY = "MDA_EXTRA_CALL_STAGE";

    /**
     * Extra holding the sound URI of a notification; the skip-sound URI suppresses the sound.
     */
    private static final String SKIP_NOTIFICATION_SOUND_EXTRA_KEY = "MDA_EXTRA_SOUND_URI";

    /**
     * Calling this again replaces any earlier stage, since the same key is overwritten.
     */
    public static void setCallStage(NotificationCompat.Builder notificationBuilder, String stageName) {
        if (notificationBuilder == null)
            throw new IllegalArgumentException("notificationBuilder parameter is null");

        if (stageName == null)
            throw new IllegalArgumentException("stageName parameter is null");

        // A null extras Bundle is replaced by a new one, and setExtras stores the Bundle back so
        // the new entry is kept either way.
        Bundle extras = notificationBuilder.getExtras();
        if (extras == null)
            extras = new Bundle();
        extras.putString(CALL_STAGE_EXTRA_KEY, stageName);
        notificationBuilder.setExtras(extras);
    }

    public static void setSemanticAction(NotificationCompat.Action.Builder actionBuilder, int semanticAction) {
        if (actionBuilder == null)
            throw new IllegalArgumentException("actionBuilder parameter is null");

        // Zero and negative values are rejected with InvalidParameterException, which extends
        // IllegalArgumentException, so one catch of IllegalArgumentException covers both checks.
        if (semanticAction <= 0)
            throw new InvalidParameterException("semanticAction parameter must be positive value, got " + semanticAction);

        actionBuilder.setSemanticAction(semanticAction);
    }

    /**
     * Writes a fixed URI string under the sound key, overwriting any earlier value, so calling it
     * twice has the same effect as calling it once.
     */
    public static void suppressSound(NotificationCompat.Builder notificationBuilder) {
        if (notificationBuilder == null)
            throw new IllegalArgumentException("notificationBuilder parameter is null");

        Bundle extras = notificationBuilder.getExtras();
        if (extras == null)
            extras = new Bundle();
        // Special URI
        extras.putString(SKIP_NOTIFICATION_SOUND_EXTRA_KEY, "imprivata-mobile://notification/skip-sound");
        notificationBuilder.setExtras(extras);
    }
}
