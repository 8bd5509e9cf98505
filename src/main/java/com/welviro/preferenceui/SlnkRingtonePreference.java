package com.welviro.preferenceui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * Preference holding a ringtone URI as text. The settings activity hands it the ringtone
 * picker's result when the result carries this preference's request code.
 */
public class SlnkRingtonePreference extends Preference {
    private static final int REQUEST_CODE = 0x52;

    public SlnkRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    /**
     * A null URI (silent) is stored as an empty text.
     */
    public void onRingtonePicked(Uri uri) {
        String value = uri != null ? uri.toString() : "";
        if (callChangeListener(value)) {
            persistString(value);
            notifyChanged();
        }
    }
}
