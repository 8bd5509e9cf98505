/*
 * Connects to a bonded BLE button device found by a fixed name, configures it, and turns its
 * button notifications into PTT key events sent to PttJobService. Construction registers a
 * receiver for bond and adapter state changes and then schedules a connect. The GATT callback runs
 * a fixed chain: on connect it discovers services, then writes an init command, and when that
 * write succeeds it enables notifications. A lost link posts a "not connected" warning under id
 * 10261, and a connect clears it. gatt, the adapter and the notification helper are static and
 * shared by all instances, while the wake lock, receiver and connected flag belong to each
 * instance.
 */
package app.ptt.service;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.PowerManager;

import app.notification.NotificationHelper;
import com.cisco.ptt.R;
import com.welviro.slnkptt.KeyPressType;
import com.welviro.slnkptt.PTT;
import com.welviro.slnkptt.PttJobService;
import com.welviro.slnkptt.utils.PttConfigHelper;

import java.lang.invoke.MethodHandles;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import logging.Logger;

public class BluetoothButtonManager {
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Static, so all instances share one GATT connection. releaseConnection sets it to null, and
     * the disconnect callback uses that to tell a deliberate release from a lost link.
     */
    private static BluetoothGatt gatt = null;
    private static BluetoothAdapter bluetoothAdapter = null;
    private static NotificationHelper notificationManager = null;
    /**
     * Partial wake lock, acquired when a scheduled connect runs and released only by
     * releaseConnection.
     */
    private PowerManager.WakeLock wakeLock = null;
    private BroadcastReceiver bondStateReceiver = null;
    /**
     * Set by the GATT callback. scheduleConnect reads it to decide whether an existing gatt needs
     * reconnecting.
     */
    private boolean connected = false;
    private ContentResolver contentResolver = null;

    private static final UUID serviceUuid = UUID.fromString("2320AE58-8394-4652-95F7-0A872AC0958F");
    private static final UUID writeCharacteristicUuid = UUID.fromString("481DE929-8D4C-4D9E-A574-772A73E63977");
    private static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID notifyCharacteristicUuid = UUID.fromString("A0547DEC-3B67-4D22-980D-48B700801DC5");
    /**
     * Payload written to the write characteristic once services are discovered. Notifications are
     * enabled only after this write succeeds.
     */
    private static final byte[] initCommandBytes = {(byte) 0x0A, (byte) 0x00, (byte) 0x80, (byte) 0x00, (byte) 0x80, (byte) 0x00, (byte) 0x80, (byte) 0x00, (byte) 0x80};


    /**
     * The adapter must be set before findCodaWheelDevice reads its bonded devices. If no device
     * matches, the scheduled task does nothing.
     */
    public BluetoothButtonManager() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerBluetoothReceiver();

        BluetoothDevice device = findCodaWheelDevice();
        scheduleConnect(device);
    }

    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Logger.info("PTT", logTag, "BluetoothGattCallback", "BLE gatt connected ");
                        connected = true;
                        // Service discovery starts the setup chain that ends with notifications
                        // enabled. The warning is cleared at once, without waiting for that chain
                        // to finish.
                        gatt.discoverServices();
                        updateNotification(true);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Logger.info("PTT", logTag, "BluetoothGattCallback", "BLE gatt disconnected ");
                        connected = false;
                        // After releaseConnection the static gatt is null, so a disconnect caused
                        // by a deliberate release posts no warning; only a lost link does.
                        if (BluetoothButtonManager.gatt != null) {
                            updateNotification(false);
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // A failed discovery is dropped here and is not retried.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        BluetoothGattService buttonService = gatt.getService(serviceUuid);
                        if (buttonService != null) {
                            BluetoothGattCharacteristic writeCharacteristic = buttonService.getCharacteristic(writeCharacteristicUuid);
                            if (writeCharacteristic != null) {
                                // The result of this write arrives in onCharacteristicWrite, which
                                // continues the setup.
                                writeCharacteristic.setValue(initCommandBytes);
                                gatt.writeCharacteristic(writeCharacteristic);
                            }
                        } else {
                            Logger.error("PTT", logTag, "onServicesDiscovered", "BLE onServicesDiscovered - BLE no button service");
                        }
                    }
                }

                @Override
                public void onCharacteristicChanged(
                        BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    // Reads the button value at offset 0 as an unsigned 16-bit int when the
                    // characteristic's broadcast property bit is set, and as an unsigned 8-bit int
                    // otherwise.
                    int format =
                            ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0)
                                    ? BluetoothGattCharacteristic.FORMAT_UINT16
                                    : BluetoothGattCharacteristic.FORMAT_UINT8;
                    int buttonValue = characteristic.getIntValue(format, 0);

                    processButtonValue(buttonValue);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Logger.debug("PTT", logTag, "onCharacteristicWrite", "BLE onCharacteristic write Success");

                        if (enableButtonNotification(gatt)) {
                            Logger.debug("PTT", logTag, "onCharacteristicWrite", "BLE notification success");
                        }
                    } else {
                        // Rediscovering services leads back to onServicesDiscovered, which writes
                        // the init command again, so a failed write retries the whole step.
                        gatt.discoverServices();
                    }
                }
            };

    /**
     * Turns on local delivery for the notify characteristic, then writes ENABLE_NOTIFICATION_VALUE
     * to its client configuration descriptor so the device starts sending. Returns false if the
     * service or either characteristic is missing, or if the local enable or the descriptor write
     * request fails. If the descriptor is missing, it returns true after the local enable alone.
     */
    private boolean enableButtonNotification(BluetoothGatt gatt) {
        Logger.info("PTT", logTag, "enableButtonNotification", "BLE enable button notifications");

        BluetoothGattService buttonService = gatt.getService(serviceUuid);
        if (buttonService == null) {
            Logger.error("PTT", logTag, "enableButtonNotification", "BLE enableButtonNotification - no button service");
            return false;
        }

        BluetoothGattCharacteristic notifyCharacteristic = buttonService.getCharacteristic(notifyCharacteristicUuid);
        BluetoothGattCharacteristic writeCharacteristic = buttonService.getCharacteristic(writeCharacteristicUuid);
        // The write characteristic is looked up here only to check that it is present.
        if (notifyCharacteristic == null || writeCharacteristic == null) {
            return false;
        }

        if (!gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
            return false;
        }

        BluetoothGattDescriptor notificationDescriptor = notifyCharacteristic.getDescriptor(descriptorUuid);
        if (notificationDescriptor != null) {
            notificationDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(notificationDescriptor)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Disconnects and closes gatt before setting it to null, so the next connect builds a new one
     * with connectGatt. It clears the warning rather than posting it, because this link is dropped
     * on purpose.
     */
    private void releaseConnection() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        updateNotification(true);
    }

    /**
     * Returns the first bonded device whose name matches the fixed name, ignoring case. Returns
     * null when none matches or the bonded set is null.
     */
    private BluetoothDevice findCodaWheelDevice() {
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if (bondedDevices != null) {
            for (BluetoothDevice device : bondedDevices) {
                if ("CODAWheel".equalsIgnoreCase(device.getName())) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same channel id that the PTT NotificationHelper creates. Auto-cancel lets a tap
     * dismiss the warning.
     */
    private static Notification buildWarningNotification() {
        Resources resources = PTT.getInstance().getResources();
        Notification.Builder builder = new Notification.Builder(PTT.getInstance(), "slnk_ptt_channel");
        builder.setContentTitle(resources.getString(R.string.button_msg_title));
        builder.setSmallIcon(R.drawable.ic_stat_warning);
        builder.setContentText(resources.getString(R.string.button_not_connected));
        builder.setAutoCancel(true);
        builder.setWhen(0);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        return builder.build();
    }

    /**
     * Process a button value reported by the device.
     * Values 6 and 7 start the PTT service with a key event; 3, 4 and 5 are ignored.
     *
     * @param buttonValue value
     */
    private void processButtonValue(int buttonValue) {
        if (contentResolver == null)
            contentResolver = PTT.getInstance().getContentResolver();

        // While PTT is disabled, every button value is dropped without logging.
        if (PttConfigHelper.getInstance().isPttEnabled()) {
            Logger.debug("PTT", logTag, "processNotificationUpdate", "BLE button click notification update value: " + buttonValue);
            // A new intent is built for each value and aimed explicitly at PttJobService. The
            // key-press label goes under the ACTION_CALL_BUTTON key, and values other than 3 to 7
            // are only logged.
            Intent callPtt = new Intent();
            // make the target specific
            callPtt.setClass(PTT.getInstance(), PttJobService.class);
            callPtt.setAction("com.cisco.slnkptt.PttService");
            if (buttonValue == 3 || buttonValue == 4 || buttonValue == 5) {
                // no action for these values
            } else if (buttonValue == 6) {
                callPtt.putExtra(Intent.ACTION_CALL_BUTTON, KeyPressType.LONG_PRESS.getLabel());
                PTT.getInstance().startForegroundService(callPtt);
            } else if (buttonValue == 7) {
                callPtt.putExtra(Intent.ACTION_CALL_BUTTON, KeyPressType.KEY_RELEASE.getLabel());
                PTT.getInstance().startForegroundService(callPtt);
            } else {
                Logger.error("PTT", logTag, "processNotificationUpdate", "BLE button value not valid: ");
            }
        }
    }

    /**
     * The null check means the receiver is registered at most once per instance. close unregisters
     * it and sets it back to null.
     */
    private void registerBluetoothReceiver() {
        Logger.info("PTT", logTag, "registerBtConnectivityChange", "BLE register for BT connectivity changes");
        if (bondStateReceiver == null) {
            bondStateReceiver =
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equalsIgnoreCase(intent.getAction())) {
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                                // Only bond changes of the fixed-name device matter. Losing the
                                // bond releases the connection, and completing it looks the device
                                // up again and schedules a connect.
                                if ("CODAWheel".equalsIgnoreCase(device.getName())) {
                                    switch (state) {
                                        case BluetoothDevice.BOND_NONE:
                                            releaseConnection();
                                            break;
                                        case BluetoothDevice.BOND_BONDING:
                                            // Do nothing
                                            break;
                                        case BluetoothDevice.BOND_BONDED:
                                            BluetoothDevice buttonDevice = findCodaWheelDevice();
                                            scheduleConnect(buttonDevice);
                                            break;
                                        default:
                                            Logger.error("PTT", logTag, "registerBtConnectivityChange", "Ble Bond state not valid: " + state);
                                    }
                                }
                            }
                            if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(intent.getAction())) {
                                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                                // When the adapter comes on, a connect is scheduled. When it is
                                // turning off, the connection is released. When it is fully off,
                                // only the warning is cleared.
                                switch (state) {
                                    case BluetoothAdapter.STATE_ON:
                                        BluetoothDevice buttonDevice = findCodaWheelDevice();
                                        scheduleConnect(buttonDevice);
                                        break;
                                    case BluetoothAdapter.STATE_TURNING_ON:
                                        break;
                                    case BluetoothAdapter.STATE_TURNING_OFF:
                                        releaseConnection();
                                        break;
                                    case BluetoothAdapter.STATE_OFF:
                                        updateNotification(true);
                                        break;
                                    default:
                                        Logger.error("PTT", logTag, "registerBtConnectivityChange", "BLE Adapter state not valid: " + state);
                                }
                            }
                        }
                    };
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            PTT.getInstance().registerReceiver(bondStateReceiver, filter);
        }
    }

    /**
     * true cancels the warning and false posts it, both under id 10261, so a new post replaces an
     * earlier warning. The helper is static and created on first use.
     */
    private void updateNotification(boolean clearWarning) {
        if (notificationManager == null) {
            notificationManager = new NotificationHelper(PTT.getInstance().getBaseContext());
        }

        if (notificationManager == null) {
            Logger.error("PTT", logTag, "sendNotificationUpdate", "Could not get NotificationManager");
        } else if (clearWarning) {
            notificationManager.cancelNotification(10261);
        } else {
            notificationManager.postNotification(10261, buildWarningNotification());
        }
    }

    /**
     * Unregistering first stops bond or adapter events from scheduling a new connect after the
     * release.
     */
    public void close() {
        Logger.info("PTT", logTag, "close", "BLE close gatt connection ");
        // Unregister the BT connectivity receiver
        if (bondStateReceiver != null) {
            PTT.getInstance().unregisterReceiver(bondStateReceiver);
            bondStateReceiver = null;
        }
        releaseConnection();
    }

    /**
     * Runs the connect 500 ms later on a timer thread. If a gatt exists but is disconnected, it is
     * reconnected; if none exists, one is created with autoConnect false; if it is already
     * connected, nothing happens. The wake lock is created once and acquired if it is not already
     * held.
     */
    private void scheduleConnect(final BluetoothDevice device) {
        // Each call makes a new Timer for one task, cancelled as that task runs, so its thread ends.
        Timer t = new Timer();
        t.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        t.cancel();
                        if (device != null) {
                            Logger.info("PTT", logTag, "gattConnectAcquirePttWakeLock", "");
                            if (wakeLock == null) {
                                PowerManager powerManager = (PowerManager) PTT.getInstance().getSystemService(Context.POWER_SERVICE);
                                if (powerManager != null) {
                                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PTT:ButtonPttWakeLock");
                                } else  {
                                    Logger.error("PTT", logTag, "gattConnectAcquirePttWakeLock", "Could not get PowerManager");
                                }
                            }

                            // Acquired without a timeout, so it stays held until
                            // releaseConnection.
                            if (!wakeLock.isHeld()) wakeLock.acquire();

                            if (gatt != null && !connected) {
                                gatt.connect();
                            } else if (gatt == null) {
                                // The callback runs the setup chain once the link is up.
                                gatt = device.connectGatt(PTT.getInstance(), false, gattCallback);
                            }
                        }
                    }
                },
                500);
    }
}
