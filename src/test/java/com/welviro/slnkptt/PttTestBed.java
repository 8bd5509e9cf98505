package com.welviro.slnkptt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cisco.ptt.R;
import com.welviro.preferenceui.PreferenceStore;

import app.ptt.service.BinderRegistry;

import host.DeviceHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the service tests share: the settings of a handset named Alice on channel 4 (address
 * 127.0.0.1, as the handset stand-in expects), Wi-Fi, the started PttJobService, and the handset
 * stand-in built with the native library (target/native).
 */
final class PttTestBed {
    static final int CHANNEL = 4;
    /** RMS of the tone that the host's microphone hears (amplitude 8000). */
    static final double LEVEL = 5657;

    final DeviceHost host = new DeviceHost();
    final Application app = host.app();
    final List<String> handsetLines = new CopyOnWriteArrayList<>();
    private Process handset;

    PttTestBed(boolean canTransmit) {
        if (Boolean.getBoolean("pttlog")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        PreferenceStore store = PreferenceStore.getInstance(app);
        store.putBoolean(app.getString(R.string.enable_ptt), true);
        store.putString(app.getString(R.string.username), "Alice");
        store.putString(app.getString(R.string.multicast_address), "127.0.0.1");
        store.putString(app.getString(R.string.codec), app.getString(R.string.g711mu));
        store.putInt(app.getString(R.string.default_channel), CHANNEL);
        String channel = app.getString(R.string.channel) + CHANNEL;
        store.putBoolean(channel + app.getString(R.string._can_transmit), canTransmit);
        store.putBoolean(channel + app.getString(R.string._subscribe), true);
        // The settings' change notices reach no service yet (ActivityRegistry sends them 1 s later).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ShadowPcmAudioTrack.written.clear();
    }

    /** Changes the multicast_address setting; the service hears of it a second later. */
    void address(String address) {
        PreferenceStore.getInstance(app).putString(app.getString(R.string.multicast_address), address);
        host.settle();
    }

    /** Starts the service as the app does, then reports Wi-Fi up as the system would. */
    PttJobService start(boolean wifi) {
        if (wifi) {
            host.connectWifi();
        }
        app.startService(new Intent(PttJobService.class.getName()).setClass(app, PttJobService.class)
                .putExtra("bindServiceTag", "test"));
        host.settle();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(300);
        return host.service(PttJobService.class);
    }

    /** The service's binder, as the main screen gets it. */
    IPttServiceInterface binder() {
        return BinderRegistry.getInstance().getBinder("test");
    }

    /** The PTT key as PttButtonReceiver takes it: shortpress, longpress or keyrelease. */
    void key(String label) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.welviro.slnkptt.PTT_BUTTON").putExtra(Intent.EXTRA_TEXT, label));
        host.settle();
    }

    ChannelState state() {
        return PttData.getChannelState(CHANNEL);
    }

    /** Runs the app until the condition holds; false after the time is up. */
    boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            host.run(20);
        }
        return true;
    }

    /** Runs the handset stand-in (listen, or talk -c 4 -n Bob from a 48 kHz tone of the given ms). */
    void handset(boolean talk, int millis) throws Exception {
        ProcessBuilder pb = talk
                ? new ProcessBuilder("target/native/handset", "talk", "-a", "127.0.0.1", "-p", "127.0.0.2",
                        "-c", "" + CHANNEL, "-n", "Bob", "-s", "0x00000b0b", tone(millis).getPath())
                : new ProcessBuilder("target/native/handset", "listen", "-a", "127.0.0.1", "-p", "127.0.0.2");
        handset = pb.redirectErrorStream(true).start();
        Process p = handset;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    handsetLines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        sleep(200);
    }

    long count(String prefix) {
        return handsetLines.stream().filter(l -> l.startsWith(prefix)).count();
    }

    private static File tone(int millis) throws Exception {
        File file = File.createTempFile("tone", ".raw");
        file.deleteOnExit();
        byte[] pcm = new byte[millis * 96];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 48000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm);
        }
        return file;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops the service and the handset, then clears the statics of the service and its state,
     * which would otherwise carry one test into the next (host.TestApp clears the singletons).
     */
    void close() throws Exception {
        if (handset != null) {
            handset.destroy();
        }
        PttJobService service = host.service(PttJobService.class);
        if (service != null) {
            // onDestroy waits without bound for FINALIZED; audio work queued behind the finalize
            // (by threads of the test) can leave the engine elsewhere, so after 2 s it is set.
            Thread watchdog = new Thread(() -> {
                sleep(2000);
                while (!Thread.currentThread().isInterrupted()) {
                    PttStateManager.setEngineState(AudioStreamState.FINALIZED);
                    sleep(50);
                }
            });
            watchdog.start();
            service.onDestroy();
            watchdog.interrupt();
        }
        // A receiver thread that ends later would close the next test's socket.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("PttPacketReceiver")) {
                thread.join(3000);
            }
        }
        for (String name : new String[] {"com.welviro.slnkptt.PttJobService", "com.welviro.slnkptt.PttStateManager",
                "com.welviro.slnkptt.PttData", "com.welviro.slnkptt.TimeoutQueue", "app.ptt.service.BluetoothButtonManager"}) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                Object value = f.get(null);
                if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (Modifier.isFinal(f.getModifiers()) || value instanceof String || value instanceof Enum) {
                    continue;
                } else if (f.getType() == boolean.class) {
                    f.set(null, false);
                } else if (f.getType() == int.class) {
                    f.set(null, 0);
                } else if (!f.getType().isPrimitive()) {
                    f.set(null, null);
                }
            }
        }
        PttStateManager.setEngineState(AudioStreamState.FINALIZED);
        PttStateManager.setChannelState(ChannelState.PTT_CHAN_STATE_NONE);
    }
}
