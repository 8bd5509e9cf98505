package com.welviro.preferenceui;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;

/**
 * Shared list of the device's ringtones. A helper kept from an earlier screen may hold a list
 * read before the media store was ready, so it asks to be validated when it is reused.
 */
public class RingtoneHelper {
    private static RingtoneHelper instance;

    private final Cursor cursor;

    private RingtoneHelper(Context context) {
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        this.cursor = ringtoneManager.getCursor();
    }

    public static synchronized RingtoneHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RingtoneHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized boolean isValidationNeeded() {
        return instance != null;
    }

    public int getRingtonesCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    /**
     * Closes the list; the next getInstance reads it again.
     */
    public void release() {
        if (cursor != null) {
            cursor.close();
        }
        synchronized (RingtoneHelper.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
