/*
 * Runs the PTT service end to end on PttTestBed: a long press that transmits to the test handset
 * and ends with end-of-talk lines, a debug file sent as the talk's audio, receiving another
 * handset, ignoring it during a phone call and resuming after, refusals without Wi-Fi or on
 * channel 5, receiver restarts on an address change and the start at boot. Results are read from
 * the lines the bed's handset records, the engine-state broadcasts, the shadow audio track and the
 * channel state in PttData.
 */
package com.welviro.slnkptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cisco.ptt.R;
import com.welviro.preferenceui.PreferenceStore;

import com.welviro.slnkptt.receivers.BootBroadcastReceiver;
import com.welviro.slnkptt.receivers.CallControlReceiver;
import com.welviro.slnkptt.receivers.NewOutgoingCallReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Talk, receive, ignore and resume, refusals and the start at boot. */
@RunWith(RobolectricTestRunner.class)
public class PttServiceTest {
    private PttTestBed bed;

    @After
    public void tearDown() throws Exception {
        bed.close();
    }

    /**
     * Engine states from every PttState broadcast sent so far, in send order, so index comparisons
     * show which state came later.
     */
    private List<String> engineStates() {
        return shadowOf(bed.app).getBroadcastIntents().stream()
                .filter(i -> "com.cisco.slnkptt.PttState".equals(i.getAction()))
                .map(i -> i.getStringExtra("pttEngineState")).collect(Collectors.toList());
    }

    @Test
    public void longPressTalksAndReleaseEndsWithEot() throws Exception {
        bed = new PttTestBed(true);
        bed.handset(false, 0);
        bed.start(true);

        bed.key("longpress");
        assertTrue(bed.await(() -> PttStateManager.getEngineState() == AudioStreamState.TX, 6000));
        // One second of talk before the release yields more than 30 AUDIO frames at the handset.
        bed.host.run(1000);
        bed.key("keyrelease");
        assertTrue(bed.await(() -> bed.state() == ChannelState.PTT_CHAN_STATE_WAITING, 6000));
        bed.host.run(300);

        // The sender's tag in ALERT and EOT lines: the serial masked to its unsigned 32 bits and
        // printed as 8 hex digits, so a serial of -1 appears as ffffffff.
        String me = String.format("name=\"Alice\" serial=%08x", PttData.getSerialNo() & 0xFFFFFFFFL);
        // The talk is announced by 3 ALERT lines and closed by 12 EOT lines, all naming Alice with
        // this serial.
        assertEquals(3, bed.handsetLines.stream().filter(l -> l.startsWith("ALERT") && l.contains(me)).count());
        assertEquals(12, bed.handsetLines.stream().filter(l -> l.startsWith("EOT") && l.contains(me)).count());
        List<String> audio = bed.handsetLines.stream().filter(l -> l.startsWith("AUDIO")).collect(Collectors.toList());
        assertTrue(audio.toString(), audio.size() > 30);
        String last = audio.get(audio.size() - 1);
        // The last frame's rms must lie within 600 of the level the bed feeds in.
        assertEquals(last, PttTestBed.LEVEL, Double.parseDouble(last.replaceAll(".* rms=", "")), 600);
        List<String> states = engineStates();
        assertTrue(states.toString(), states.indexOf("TX") >= 0 && states.lastIndexOf("STOP") > states.indexOf("TX"));
    }

    /** The debug file is sent a 20 ms frame at a time, and its end ends the talk. */
    @Test
    public void debugFileIsSentOnceAndEndsTheTalk() throws Exception {
        bed = new PttTestBed(true);
        File file = File.createTempFile("debug", ".raw");
        file.deleteOnExit();
        // 30 frames of 1920 bytes, every byte 20, so the file yields exactly 30 AUDIO lines.
        byte[] pcm = new byte[30 * 1920];
        Arrays.fill(pcm, (byte) 20);
        Files.write(file.toPath(), pcm);
        PreferenceStore store = PreferenceStore.getInstance(bed.app);
        // The hidden-settings flag and the debug flag are stored together with the file's URI
        // before the service starts.
        store.putBoolean(bed.app.getString(R.string.is_secret_settings_exposed), true);
        store.putBoolean(bed.app.getString(R.string.enable_debug), true);
        store.putString(bed.app.getString(R.string.key_debug_file_raw), Uri.fromFile(file).toString());
        bed.handset(false, 0);
        bed.start(true);

        bed.key("longpress");
        bed.host.run(2000);
        // With the key still held, the end of the file has already moved the channel to waiting
        // within 2 s.
        assertEquals(ChannelState.PTT_CHAN_STATE_WAITING, bed.state());
        bed.key("keyrelease");
        bed.host.run(300);
        // The release adds no audio: only the file's 30 frames went out.
        assertEquals(30, bed.count("AUDIO"));
    }

    @Test
    public void destroyedServiceNoLongerTakesTelecomNotices() throws Exception {
        bed = new PttTestBed(true);
        bed.start(true);
        bed.app.stopService(new Intent(bed.app, PttJobService.class));
        bed.host.deliverServices();
        LocalBroadcastManager.getInstance(bed.app).sendBroadcast(new Intent("cisco.intent.action.TELECOM_TO_PTT")
                .putExtra("cisco.intent.extra.EVENT", "PTT_DISCONNECT"));
        bed.host.settle();
        // The destroyed service took no PTT_DISCONNECT notice, so the channel is not marked busy.
        assertFalse(PttData.isChannelBusy(PttTestBed.CHANNEL));
    }

    @Test
    public void serviceWithoutBluetoothPermissionIsDestroyed() throws Exception {
        bed = new PttTestBed(true);
        shadowOf(bed.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        bed.start(true);
        bed.app.stopService(new Intent(bed.app, PttJobService.class));
        bed.host.deliverServices();
        assertNull(bed.host.service(PttJobService.class));
    }

    @Test
    public void anotherHandsetIsHeardOnASubscribedChannelUntilIdle() throws Exception {
        bed = new PttTestBed(true);
        bed.start(true);
        bed.handset(true, 1500);

        assertTrue(bed.await(() -> bed.state() == ChannelState.PTT_CHAN_STATE_RECEIVE, 6000));
        assertEquals(PttTestBed.CHANNEL, bed.binder().getFocusChannel());
        assertTrue(bed.await(() -> ShadowPcmAudioTrack.written.size() > 20, 6000));
        assertEquals(PttTestBed.LEVEL, ShadowPcmAudioTrack.lastLevel(), 800);
        assertEquals("Bob", bed.binder().getHistory().get(0).getId());
        assertTrue(bed.await(() -> bed.state() == ChannelState.PTT_CHAN_STATE_WAITING, 6000));
        // After the talk the channel waits, then falls back to idle within 12 s.
        assertTrue(bed.await(() -> bed.state() == ChannelState.PTT_CHAN_STATE_IDLE, 12000));
    }

    @Test
    public void ignoreStopsThePlaybackAndCallControlResumesIt() throws Exception {
        bed = new PttTestBed(true);
        bed.start(true);
        bed.handset(true, 4000);
        assertTrue(bed.await(() -> ShadowPcmAudioTrack.written.size() > 10, 6000));

        // A phone call starts during the receive, and the user ignores the PTT call.
        new NewOutgoingCallReceiver().onReceive(bed.app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        // An outgoing call is under way when the PTT call is ignored; the engine reaches
        // FINALIZED, playback stops and the channel stays busy.
        bed.binder().ignoreCall();
        assertTrue(bed.await(() -> PttStateManager.getEngineState() == AudioStreamState.FINALIZED, 6000));
        bed.host.run(300);
        int frames = ShadowPcmAudioTrack.written.size();
        bed.host.run(500);
        assertEquals(frames, ShadowPcmAudioTrack.written.size());
        assertTrue(PttData.isChannelBusy(PttTestBed.CHANNEL));

        // The call ends.
        new CallControlReceiver().onReceive(bed.app, new Intent("cisco.intent.action.CALL_CONTROL"));
        // CALL_CONTROL resumes the receive: playback adds more than 10 frames, the engine is back
        // in RX and the channel is no longer busy.
        assertTrue(bed.await(() -> ShadowPcmAudioTrack.written.size() > frames + 10, 5000));
        assertEquals(AudioStreamState.RX, PttStateManager.getEngineState());
        assertFalse(PttData.isChannelBusy(PttTestBed.CHANNEL));
    }

    @Test
    public void longPressIsRefusedWithoutWifiAndOnAReceiveOnlyChannel() throws Exception {
        bed = new PttTestBed(true);
        bed.handset(false, 0);
        // With no Wi-Fi connected yet (connectWifi comes later), the long press is refused with
        // the no-network toast.
        bed.start(false);
        bed.key("longpress");
        assertEquals(bed.app.getString(R.string.sorry_no_network), ShadowToast.getTextOfLatestToast());

        bed.host.connectWifi();
        bed.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        bed.host.run(300);
        // Channel 5 refuses a talk: the refusal toast names it, its state stays idle and no ALERT
        // line reaches the handset.
        bed.binder().setFocusChannel(5);
        bed.key("longpress");
        bed.host.run(300);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.textToShow);
        assertEquals(bed.app.getString(R.string.no_can_do_chief, 5), toast.getText().toString());
        assertEquals(ChannelState.PTT_CHAN_STATE_IDLE, PttData.getChannelState(5));
        assertEquals(0, bed.count("ALERT"));
    }

    @Test
    public void receiverOutlivesAFailedOpenAndRestartsOnOneThread() throws Exception {
        bed = new PttTestBed(true);
        bed.address("");
        bed.start(true);
        assertTrue(bed.await(() -> receiverThreads() == 0, 5000));

        bed.address("127.0.0.5");
        // A usable address starts one receiver thread; changing the address again restarts it
        // without leaving a second thread, and receiving still works.
        assertTrue(bed.await(() -> receiverThreads() == 1, 6000));
        bed.address("127.0.0.1");
        bed.host.run(1500);
        assertEquals(1, receiverThreads());
        bed.handset(true, 1500);
        assertTrue(bed.await(() -> bed.state() == ChannelState.PTT_CHAN_STATE_RECEIVE, 6000));
    }

    private static long receiverThreads() {
        // Counts live threads named PttPacketReceiver across the whole JVM, so a thread left over
        // from an earlier step would be counted too.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("PttPacketReceiver")).count();
    }

    @Test
    public void bootReArmsTheJobAndStartsTheServiceWhenEnabled() throws Exception {
        bed = new PttTestBed(true);
        new BootBroadcastReceiver().onReceive(bed.app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The boot receiver schedules PttJobService as a job triggered by changes on the
        // enable_ptt boolean URI, and also starts the service at once with isboot set to true.
        JobInfo job = ((JobScheduler) bed.app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(PttJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.getTriggerContentUris()[0].getUri().toString().endsWith("/boolean/preferences/enable_ptt"));
        Intent started = shadowOf(bed.app).getNextStartedService();
        assertEquals(PttJobService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isboot", false));
    }
}
