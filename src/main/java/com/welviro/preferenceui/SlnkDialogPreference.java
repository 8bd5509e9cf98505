package com.welviro.preferenceui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;

/**
 * Dialog preference whose dialog (app.settings.DialogPreferenceFragment) hands its life cycle and
 * buttons to the preference: the positive button reaches onClick, the negative one
 * onNegativeClick. Subclasses override the steps they need.
 */
public class SlnkDialogPreference extends DialogPreference
        implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    public SlnkDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onBindDialogView(View view) {
    }

    public void onDialogCreated(Dialog dialog) {
    }

    public void onDialogShown(DialogInterface dialog) {
        if (dialog instanceof Dialog) {
            DialogAccessibility.applyToDialog((Dialog) dialog);
        }
    }

    public void onDialogClosed(boolean positiveResult) {
    }

    /**
     * Returns the builder the dialog is built from.
     */
    public AlertDialog.Builder onPrepareDialogBuilder(AlertDialog.Builder builder) {
        return builder;
    }

    public void onPositiveButtonClick(DialogInterface dialog, int which) {
        onClick(dialog, which);
    }

    public void onNegativeButtonClick(DialogInterface dialog, int which) {
        onNegativeClick(dialog, which);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    public void onNegativeClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
