/*
 * Alert dialog that runs the shared accessibility adjustments each time it is shown, after the
 * base show has built its views.
 */
package com.welviro.preferenceui.views;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.welviro.preferenceui.DialogAccessibility;

public class SlnkAlertDialog extends AlertDialog {
    @Override
    public void show() {
        super.show();
        DialogAccessibility.applyToDialog(this);
    }

    public SlnkAlertDialog(Context context) {
        super(context);
    }
}
