/*
 * Shows a message passed in through intent extras, either as a long toast or as a dialog, and
 * closes itself once the message is out of the way. onCreate reads the title, summary and mode
 * extras and picks the form. In the dialog case, both the OK button and the dismiss listener lead
 * to finish, so the activity lives only as long as the dialog does.
 */
package com.welviro.slnkptt.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.cisco.ptt.R;

import logging.Logger;

public class AlertMessageActivity extends Activity {

    private String message;
    private AlertDialog dialog;


    /**
     * Dismissing here also fires the dismiss listener set in onCreate, which calls finish as well.
     */
    private void onPositiveClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.verbose("PTT", "AlertMessageActivity", "onCreate", "");
        String title = getIntent().getStringExtra("EXTRA_MESSAGE_TITLE");
        message = getIntent().getStringExtra("EXTRA_MESSAGE_SUMMARY");
        // The mode defaults to 1, so an intent without this extra gets a toast.
        int mode = getIntent().getIntExtra("EXTRA_MESSAGE_MODE", 1);

        // Lets the toast or dialog appear over the lock screen.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // An empty or missing summary shows nothing and finishes at once.
        if (!TextUtils.isEmpty(message)) {
            // Mode 1 shows a toast, mode 2 a dialog.
            switch (mode) {
                case 1: {

                    Logger.verbose("PTT", "AlertMessageActivity", "onCreate", "Mode: MODE_TOAST");

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    // A toast stays on screen after its activity finishes, so finishing straight
                    // after show still leaves the message visible.
                    this.finish();
                }
                break;
                case 2: {

                    Logger.verbose("PTT", "AlertMessageActivity", "onCreate", "Mode: MODE_DIALOG");

                    dialog = new AlertDialog.Builder(this)
                            .setPositiveButton(R.string.ok, (dialog, which) -> onPositiveClicked(dialog, which))
                            .setMessage(message)
                            .setCancelable(false)
                            .create();

                    if (!TextUtils.isEmpty(title)) {
                        dialog.setTitle(title);
                    }

                    // Overrides the builder's setCancelable(false), so back or an outside touch
                    // can close the dialog; the dismiss listener then finishes the activity.
                    dialog.setCancelable(true);
                    dialog.setOnDismissListener(dialog -> onDialogDismissed(dialog));

                    dialog.show();
                }
                break;
                // Any mode other than 1 or 2 shows nothing.
                default:
                    this.finish();
                    break;
            }
        } else {
            this.finish();
        }
    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        this.finish();
    }
}
