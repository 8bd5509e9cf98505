package com.welviro.preferenceui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * List preference of the settings screens; subclasses fill in their entries.
 */
public class SlnkListPreference extends ListPreference {

    public SlnkListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
