/*
 * Two static helpers: one builds and shows an alert dialog with a title, icon, message and two
 * buttons, the other finds this process's name among the running app processes.
 */
package app.ptt.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;

import com.welviro.preferenceui.views.SlnkAlertDialog;
import com.welviro.slnkptt.PTT;

public class AppUtils {
    public static void showDialog(Context context, String title, int iconResId, String message, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        SlnkAlertDialog slnkAlertDialog = new SlnkAlertDialog(context);
        slnkAlertDialog.setTitle(title);
        slnkAlertDialog.setIcon(iconResId);
        slnkAlertDialog.setMessage(message);
        slnkAlertDialog.setCancelable(cancelable);
        slnkAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
        slnkAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
        // The context must be an Activity, since it is cast to one; for a finishing activity no
        // dialog is shown and the caller is not told.
        if (!((Activity) context).isFinishing()) {
            slnkAlertDialog.show();
        }
    }

    public static String getProcessName() {
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : ((ActivityManager) PTT.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
            // Matched by this process's pid; if no entry matches, an empty string is returned.
            if (runningAppProcessInfo.pid == myPid) {
                return runningAppProcessInfo.processName;
            }
        }
        return "";
    }
}
