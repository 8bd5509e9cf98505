package com.welviro.preferenceui;

import android.app.Dialog;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

/**
 * Gives a shown dialog's buttons the same spoken descriptions as the app's own buttons: their
 * text followed by " button".
 */
public final class DialogAccessibility {
    private DialogAccessibility() {
    }

    public static void applyToDialog(Dialog dialog) {
        if (!(dialog instanceof AlertDialog)) {
            return;
        }
        AlertDialog alertDialog = (AlertDialog) dialog;
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = alertDialog.getButton(which);
            if (button != null && button.getText() != null && button.getText().length() > 0) {
                button.setContentDescription(button.getText() + " button");
            }
        }
    }
}
