package app.ptt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.cisco.ptt.R;
import com.welviro.preferenceui.PreferenceStore;
import com.welviro.slnkptt.PTT;
import com.welviro.slnkptt.utils.PttConfigHelper;

import host.DeviceHost;
import host.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Settings are stored, every change is notified on its URI, PTT's observer hands it to
 * ActivityRegistry, which calls the registered listeners by key; other apps use the provider; the
 * config broadcast records the key sets.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsChangeTest {

    /** Records each call as "method:argument". */
    static class Recorder implements PttEventListener {
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        public void onChannelsChanged() { calls.add("onChannelsChanged"); }
        public void onDefaultChannelChanged(int channel) { calls.add("onDefaultChannelChanged:" + channel); }
        public void onPttEnabledChanged() { calls.add("onPttEnabledChanged"); }
        public void onCodecChanged() { calls.add("onCodecChanged"); }
        public void onHeadsetTypeChanged(String name) { calls.add("onHeadsetTypeChanged:" + name); }
        public void onUsernameChanged(String name) { calls.add("onUsernameChanged:" + name); }
        public void onMulticastAddressChanged() { calls.add("onMulticastAddressChanged"); }

        /** Runs the main looper and Android's clock past the registry's 1 s delay, up to 3 s. */
        String next() throws InterruptedException {
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
                String call = calls.poll(100, TimeUnit.MILLISECONDS);
                if (call != null) {
                    return call;
                }
            }
            return "nothing";
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final PttConfigHelper config = PttConfigHelper.getInstance();

    private Uri uri(String type, int key) {
        return Uri.parse("content://" + app.getPackageName() + "/" + type + "/preferences/" + app.getString(key));
    }

    @Test
    public void settingsScreenWritesReachTheRegisteredListeners() throws Exception {
        Recorder recorder = new Recorder();
        ActivityRegistry.getInstance().registerObserver("PTT_UI", recorder);
        // PTT's start subscribed the default channel: that change comes round first.
        assertEquals("onChannelsChanged", recorder.next());
        // The preference screens write the default shared preferences; the default channel list
        // writes through PttConfigHelper.
        SharedPreferences screen = PreferenceManager.getDefaultSharedPreferences(app);
        // The screen's defaults are stored from the start.
        assertEquals(app.getString(R.string.default_multicast_address), config.getMulticastAddress());
        assertEquals(app.getString(R.string.g711mu), config.getCodec());
        screen.edit().putString(app.getString(R.string.multicast_address), "127.0.0.2").apply();
        assertEquals("onMulticastAddressChanged", recorder.next());
        screen.edit().putString(app.getString(R.string.username), "alice").apply();
        assertEquals("onUsernameChanged:alice", recorder.next());
        // A boolean that was never stored: its observer was registered on its boolean URI.
        screen.edit().putBoolean(app.getString(R.string.enable_ptt), true).apply();
        assertEquals("onPttEnabledChanged", recorder.next());
        config.setDefaultChannel(3);
        assertEquals("onDefaultChannelChanged:3", recorder.next());
        // The registry subscribes the new default channel, a change that comes round again.
        assertEquals("onChannelsChanged", recorder.next());
        assertTrue(config.isChannelSubscribed(3));
        assertEquals("127.0.0.2", config.getMulticastAddress());
        assertTrue(config.isPttEnabled());
    }

    @Test
    public void registryRoutesEachChangeByItsKeyInOrder() throws Exception {
        // Only the URIs sent below reach the registry: PTT's observer (one for all keys) is removed.
        ContentResolver resolver = app.getContentResolver();
        for (ContentObserver observer : shadowOf(resolver).getContentObservers(uri("integer", R.string.default_channel))) {
            resolver.unregisterContentObserver(observer);
        }
        Recorder replaced = new Recorder();
        Recorder recorder = new Recorder();
        ActivityRegistry registry = ActivityRegistry.getInstance();
        registry.registerObserver("PTT_SERVICE", replaced);
        registry.registerObserver("PTT_SERVICE", recorder);
        assertEquals("onChannelsChanged", recorder.next()); // the start's subscription, as above
        config.setDefaultChannel(2);
        config.setChannelSubscribed(2, false);
        config.setChannelSubscribed(5, false);

        // A subscribe change: an unsubscribed default channel is subscribed again, another is not.
        registry.notifyUriChanged(Uri.parse("content://" + app.getPackageName() + "/boolean/preferences/channel2_subscribe"));
        registry.notifyUriChanged(Uri.parse("content://" + app.getPackageName() + "/boolean/preferences/channel5_subscribe"));
        assertEquals("onChannelsChanged", recorder.next());
        assertEquals("onChannelsChanged", recorder.next());
        assertTrue(config.isChannelSubscribed(2));
        assertFalse(config.isChannelSubscribed(5));
        // The default channel's URI also holds "channel" but is routed as the default channel,
        // which it subscribes; a transmit flag holds "channel" only.
        config.setChannelSubscribed(2, false);
        registry.notifyUriChanged(uri("integer", R.string.default_channel));
        registry.notifyUriChanged(Uri.parse("content://" + app.getPackageName() + "/boolean/preferences/channel7_can_transmit"));
        assertEquals("onDefaultChannelChanged:2", recorder.next());
        assertEquals("onChannelsChanged", recorder.next());
        assertTrue(config.isChannelSubscribed(2));
        // An unknown key calls nobody.
        registry.notifyUriChanged(uri("integer", R.string.default_channel_admin));
        registry.notifyUriChanged(uri("string", R.string.codec));
        assertEquals("onCodecChanged", recorder.next());
        PreferenceStore.getInstance(app).putString(app.getString(R.string.headset_type), "omtp");
        registry.notifyUriChanged(uri("string", R.string.headset_type));
        assertEquals("onHeadsetTypeChanged:omtp", recorder.next());
        registry.unregisterObserver("PTT_SERVICE");
        registry.notifyUriChanged(uri("boolean", R.string.enable_ptt));
        assertEquals("nothing", recorder.next());
        assertTrue(replaced.calls.isEmpty());
    }

    @Test
    public void aChangeRightAfterTheRegistryIsCreatedIsDelivered() throws Exception {
        // The registry is made afresh, as at the app's start.
        TestApp.dropActivityRegistry();

        Recorder recorder = new Recorder();
        ActivityRegistry registry = ActivityRegistry.getInstance();
        registry.notifyUriChanged(uri("string", R.string.codec));
        registry.registerObserver("PTT_UI", recorder);
        assertEquals("onCodecChanged", recorder.next());
    }

    @Test
    public void otherAppsReadAndWriteSettingsThroughTheProvider() throws Exception {
        ContentResolver other = app.createPackageContext(app.getPackageName(), 0).getContentResolver();
        Uri enable = uri("boolean", R.string.enable_ptt);
        boolean[] notified = {false};
        app.getContentResolver().registerContentObserver(enable, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notified[0] = true;
            }
        });
        try (Cursor cursor = other.query(uri("string", R.string.username), null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        // Text is converted to the URI's type.
        ContentValues values = new ContentValues();
        values.put("value", "true");
        assertEquals(1, other.update(enable, values, null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notified[0]);
        assertTrue(config.isPttEnabled());
        try (Cursor cursor = other.query(enable, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("true", cursor.getString(cursor.getColumnIndexOrThrow("value")));
        }
        config.setDefaultChannel(7);
        try (Cursor cursor = other.query(uri("integer", R.string.default_channel), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(7, cursor.getInt(cursor.getColumnIndexOrThrow("value")));
        }
    }

    @Test
    public void configBroadcastRecordsTheKeySets() throws Exception {
        Intent intent = new Intent("com.welviro.slnkcontentprovider.COLLECT_CONFIGS").setPackage(app.getPackageName());
        // As Android does, the broadcast goes to the receiver that the manifest declares for it.
        new DeviceHost().registerManifestReceivers();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences record = app.getSharedPreferences(app.getPackageName() + "_config_keys", Context.MODE_PRIVATE);
        for (int i = 0; i < 100 && !record.contains("userKeysLong"); i++) {
            Thread.sleep(50);
        }
        String[] sets = {"hiddenKeys", "userKeysString", "userKeysBoolean", "userKeysInteger", "userKeysLong"};
        int[] arrays = {R.array.hiddenKeys, R.array.userKeysString, R.array.userKeysBoolean, R.array.userKeysInteger, R.array.userKeysLong};
        for (int i = 0; i < sets.length; i++) {
            assertEquals(sets[i], new HashSet<>(Arrays.asList(app.getResources().getStringArray(arrays[i]))),
                    record.getStringSet(sets[i], null));
        }
        assertTrue(record.getStringSet("userKeysBoolean", null).contains(app.getString(R.string.enable_ptt)));
    }
}
