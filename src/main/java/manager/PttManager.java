package manager;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.ptt.service.BluetoothButtonManager;

/**
 * Runs the app-wide PTT helpers for the life of the application: the Bluetooth PTT button
 * (BluetoothButtonManager), which needs an adapter and the BLUETOOTH_CONNECT permission.
 */
public class PttManager {
    private final Context context;
    private BluetoothButtonManager buttonManager;

    public PttManager(Context context) {
        this.context = context;
    }

    public void start() {
        if (buttonManager == null && BluetoothAdapter.getDefaultAdapter() != null
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            buttonManager = new BluetoothButtonManager();
        }
    }

    public void stop() {
        if (buttonManager != null) {
            buttonManager.close();
            buttonManager = null;
        }
    }
}
