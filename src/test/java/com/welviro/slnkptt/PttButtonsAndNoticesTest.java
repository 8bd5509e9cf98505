/*
 * Drives the PTT service through PttTestBed and checks what the user sees and presses: the receive
 * notification and its ignore action, a bonded Bluetooth button's GATT reports and connection
 * notice, headset-hook presses through the media session, the floating view while transmitting,
 * the voice-call volume broadcast and the locked-screen and keyguard-return cases. Each test makes
 * its own bed and tearDown closes it. Waits go through bed.await with a time limit, and
 * bed.host.settle or run moves queued work on after each input.
 */
package com.welviro.slnkptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cisco.ptt.R;
import com.welviro.slnkptt.activities.AlertMessageActivity;
import com.welviro.slnkptt.activities.PTTActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.UUID;

import ptt.handlers.WaitingToneController;
import receivers.FloatingViewReceiver;

/** The receive notification, the Bluetooth and media PTT buttons, the floating view, volume and lock screen. */
@RunWith(RobolectricTestRunner.class)
public class PttButtonsAndNoticesTest {
    private PttTestBed bed;

    @After
    public void tearDown() throws Exception {
        // Runs in @After, so the bed is closed even when an assertion in the test has failed.
        bed.close();
    }

    private NotificationManager notifications() {
        return (NotificationManager) bed.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Waits up to 3 s for the bed's channel state to equal the given one and returns false on
     * timeout, so callers can assert on it.
     */
    private boolean state(ChannelState state) {
        return bed.await(() -> bed.state() == state, 3000);
    }

    /**
     * Reads a private field by reflection; getDeclaredField looks only at the object's own class,
     * so a field inherited from a superclass is not found.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void receiveNotificationNamesTheTalkerAndItsIgnoreActionIgnores() throws Exception {
        bed = new PttTestBed(true);
        bed.start(true);
        bed.handset(true, 2000);
        // The receive notification is looked up by its id and can take a few seconds to appear
        // once the other handset talks.
        assertTrue(bed.await(() -> shadowOf(notifications()).getNotification(33284) != null, 6000));

        Notification shown = shadowOf(notifications()).getNotification(33284);
        assertEquals("Talking: Bob", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(bed.app.getString(R.string.ignore_conversation), shown.actions[0].title);
        // Firing the ignore action marks the channel busy; the notification is removed only after
        // the channel falls back to idle, within 15 s.
        shown.actions[0].actionIntent.send();
        bed.host.settle();
        assertTrue(PttData.isChannelBusy(PttTestBed.CHANNEL));
        assertTrue(bed.await(() -> bed.state() == ChannelState.PTT_CHAN_STATE_IDLE, 15000));
        assertNull(shadowOf(notifications()).getNotification(33284));
    }

    @Test
    public void bluetoothButtonTalksAndReleasesAndIsReportedWhileAway() throws Exception {
        bed = new PttTestBed(true);
        BluetoothDevice button = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(button).setName("CODAWheel");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(button));
        bed.start(true);
        // Starting the service opens a GATT connection to the bonded button, seen as a GATT object
        // on the shadow device.
        assertTrue(bed.await(() -> !shadowOf(button).getBluetoothGatts().isEmpty(), 5000));
        BluetoothGatt gatt = shadowOf(button).getBluetoothGatts().get(0);

        // A disconnect posts the not-connected notice under its id, and the reconnect below
        // cancels it.
        shadowOf(button).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        Notification away = shadowOf(notifications()).getNotification(10261);
        assertEquals(bed.app.getString(R.string.button_not_connected), away.extras.getString(Notification.EXTRA_TEXT));
        shadowOf(button).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertNull(shadowOf(notifications()).getNotification(10261));

        BluetoothGattCharacteristic report = new BluetoothGattCharacteristic(
                UUID.fromString("A0547DEC-3B67-4D22-980D-48B700801DC5"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // A change on the button's report characteristic carrying 6 starts the talk; 7, sent next,
        // releases it to the waiting state.
        report.setValue(new byte[] {6});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, report);
        bed.host.settle();
        assertTrue(state(ChannelState.PTT_CHAN_STATE_TRANSMIT));
        report.setValue(new byte[] {7});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, report);
        bed.host.settle();
        assertTrue(state(ChannelState.PTT_CHAN_STATE_WAITING));
    }

    @Test
    public void mediaButtonPressTalksAndReleaseStops() throws Exception {
        bed = new PttTestBed(true);
        PttJobService service = bed.start(true);
        MediaSessionCompat session = (MediaSessionCompat) field(service, "mediaSession");

        // A tap under 100 ms is no press: nothing is sent.
        long t = SystemClock.uptimeMillis();
        // Down and up share down time t and are 50 ms apart, so this press lasts 50 ms.
        mediaButton(session, KeyEvent.ACTION_DOWN, t, 0);
        mediaButton(session, KeyEvent.ACTION_UP, t, 50);
        bed.host.run(500);
        assertEquals(ChannelState.PTT_CHAN_STATE_IDLE, bed.state());
        t = SystemClock.uptimeMillis();
        // A down with no up yet is enough to start transmitting; the up with event time 500 ms
        // after t ends it.
        mediaButton(session, KeyEvent.ACTION_DOWN, t, 0);
        assertTrue(state(ChannelState.PTT_CHAN_STATE_TRANSMIT));
        mediaButton(session, KeyEvent.ACTION_UP, t, 500);
        assertTrue(state(ChannelState.PTT_CHAN_STATE_WAITING));
    }

    /** The system hands a headset-button event to the media session, as it does for the active session. */
    private void mediaButton(MediaSessionCompat session, int action, long t, long later) throws Exception {
        // MediaSessionCompat wraps the platform session; its private dispatchMediaButton is called
        // by reflection with a RemoteUserInfo for the android package, so the key event enters the
        // way a system dispatch would.
        Object fwk = session.getMediaSession();
        Method dispatch = fwk.getClass().getDeclaredMethod("dispatchMediaButton", MediaSessionManager.RemoteUserInfo.class, Intent.class);
        dispatch.setAccessible(true);
        // KeyEvent takes down time t and event time t + later, so later sets how long the key has
        // been held.
        dispatch.invoke(fwk, new MediaSessionManager.RemoteUserInfo("android", 1, 1000), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(t, t + later, action, KeyEvent.KEYCODE_HEADSETHOOK, 0)));
        bed.host.settle();
    }

    @Test
    public void floatingViewShowsWhileTransmitting() throws Exception {
        bed = new PttTestBed(true);
        bed.start(true);
        ShadowWindowManagerImpl windows = Shadow.extract(bed.app.getSystemService(Context.WINDOW_SERVICE));
        bed.key("longpress");
        // The long press starts FloatingViewService, which adds exactly one window whose view
        // holds the collapsed icon.
        assertTrue(bed.await(() -> bed.host.service(FloatingViewService.class) != null, 6000));
        assertEquals(1, windows.getViews().size());
        assertNotNull(windows.getViews().get(0).findViewById(R.id.collapsed_iv));

        bed.key("keyrelease");
        assertTrue(bed.await(() -> bed.host.service(FloatingViewService.class) == null, 6000));
        assertEquals(0, windows.getViews().size());
        // A broadcast without the event is ignored.
        new FloatingViewReceiver().onReceive(bed.app, new Intent());
        // The bare Intent carries no event, so the receiver starts no service.
        assertNull(bed.host.service(FloatingViewService.class));
    }

    @Test
    public void voiceCallVolumeChangeSetsThePttVolume() throws Exception {
        bed = new PttTestBed(true);
        Intent change = new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_VOICE_CALL)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 5);
        bed.app.sendBroadcast(change);
        // The second change, on the music stream with value 2, must leave the value set by the
        // voice-call change: only the voice-call stream sets the PTT volume, read back as
        // WaitingToneController's private pttVolume.
        bed.app.sendBroadcast(new Intent(change).putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 2));
        bed.host.settle();
        assertEquals(5, field(WaitingToneController.getInstance(), "pttVolume"));
    }

    @Test
    public void keyguardReturnDuringTransmitOpensThePttScreen() throws Exception {
        bed = new PttTestBed(true);
        bed.start(true);
        bed.key("longpress");
        // The keyguard-return broadcast is sent only once the engine is in TX.
        assertTrue(bed.await(() -> PttStateManager.getEngineState() == AudioStreamState.TX, 6000));

        bed.app.sendBroadcast(new Intent("welviro.intent.action.KeyguardReturnToCall"));
        bed.host.settle();
        Intent opened = shadowOf(bed.app).getNextStartedActivity();
        assertEquals(PTTActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("return_to_call", false));
        bed.key("keyrelease");
    }

    @Test
    public void pttKeyOnALockedPhoneAsksToUnlockAndSendsNothing() throws Exception {
        bed = new PttTestBed(true);
        // Restricted input mode makes the keyguard report the phone as locked, so the long press
        // is answered with the unlock alert instead of a talk.
        shadowOf((KeyguardManager) bed.app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        bed.key("longpress");

        Intent alert = shadowOf(bed.app).getNextStartedActivity();
        assertEquals(AlertMessageActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(bed.app.getString(R.string.unlock_phone_for_ptt_msg), alert.getStringExtra("EXTRA_MESSAGE_SUMMARY"));
        // A key broadcast without its key event is taken the same way.
        LocalBroadcastManager.getInstance(bed.app).sendBroadcast(new Intent("com.welviro.slnkptt.PTT_BUTTON"));
        bed.host.settle();
        // Neither the long press nor the bare PTT_BUTTON broadcast started PttJobService.
        assertNull(bed.host.service(PttJobService.class));
    }
}
