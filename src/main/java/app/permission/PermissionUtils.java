/*
 * Checks runtime permissions and, when any is missing, shows a non-cancelable rationale dialog
 * whose positive button opens the app's system settings page. checkPermissions runs the granted
 * callback only if every permission is held. requestPermissions hands a non-empty list to an
 * activity-result launcher instead. The dialog is kept in a static field so the show listener can
 * reach its positive button, and each showRationaleDialog call replaces it.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import com.welviro.preferenceui.views.SlnkAlertDialog;

import params.PermissionDialogParams;

public class PermissionUtils {
    /**
     * Set by showRationaleDialog; onDialogShown reads its button, so it must be assigned before
     * the show listener fires.
     */
    public static SlnkAlertDialog dialog;

    public interface PermissionCallback {
        void onGranted();
    }

    private static void onDialogShown(Context context, DialogInterface dialogInterface) {
        // The click listener is attached only once the dialog is shown, because the button exists
        // only then. Replacing the button's handler also removes the default dismiss-on-click, so
        // the dialog stays open after settings are opened.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onSettingsClicked(context, view);
            }
        });
    }

    private static void onSettingsClicked(Context context, View view) {
        openAppSettings(context);
    }

    public static void openAppSettings(Context context) {
        // Targets this app's own details screen through a package URI built from the context's
        // package name; NEW_TASK lets a non-activity context start it.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        // Stops at the first missing permission; an empty array yields true.
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    @Deprecated
    public static void requestPermissionsLegacy(Activity activity, String[] permissions, ActivityResultLauncher<String[]> launcher, PermissionDialogParams<String, String, String> permissionDialogParams, PermissionCallback permissionCallback) {
        checkPermissions(activity, permissions, permissionDialogParams, permissionCallback);
    }

    public static void checkPermissions(Activity activity, String[] permissions, PermissionDialogParams<String, String, String> permissionDialogParams, PermissionCallback permissionCallback) {
        boolean missing = false;
        // Scans every permission without stopping early; an empty array counts as all granted and
        // runs the callback.
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                missing = true;
            }
        }
        if (missing) {
            showRationaleDialog(activity, permissionDialogParams);
        } else {
            permissionCallback.onGranted();
        }
    }

    public static void requestPermissions(Context context, String[] permissions, ActivityResultLauncher<String[]> launcher, PermissionDialogParams<String, String, String> permissionDialogParams) {
        // An empty array skips the launcher and goes straight to the rationale dialog.
        if (permissions.length > 0) {
            launcher.launch(permissions);
        } else {
            showRationaleDialog(context, permissionDialogParams);
        }
    }

    public static void showRationaleDialog(Context context, PermissionDialogParams<String, String, String> permissionDialogParams) {
        dialog = new SlnkAlertDialog(context);
        dialog.setTitle(permissionDialogParams.getFirst());
        dialog.setMessage(permissionDialogParams.getSecond());
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, permissionDialogParams.getThird(), (DialogInterface.OnClickListener) null);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                onDialogShown(context, dialogInterface);
            }
        });
        // A freshly constructed dialog is not yet showing, so this shows it on every call.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }
}
