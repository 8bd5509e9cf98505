/*
 * Plays received push-to-talk audio. startPlayer first asks the telecom service whether a phone
 * call is active, and only when none is does initRxPlayer go ahead. initRxPlayer builds a 48 kHz
 * mono 16-bit voice-call AudioTrack, flushes the native jitter buffer, starts receive statistics
 * and launches a receiver thread. That thread keeps asking native code for the packet interval and
 * the next PCM frame, and writes each frame to the track. The running flag is the only link
 * between callers and the thread: stopPlayer clears it, and the thread then tears down the track,
 * statistics and jitter buffer itself.
 */
package com.welviro.slnkptt.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.telecom.TelecomManager;

import com.welviro.slnkptt.PTT;
import com.welviro.slnkptt.PttData;
import com.welviro.slnkptt.connectionservice.PTTConnectionService;
import com.welviro.slnkptt.utils.NetworkStatistics;

import java.lang.invoke.MethodHandles;

import common.ChannelEvent;
import logging.Logger;
import common.SipCommand;

public class PttAudioPcmPlayer {

    private static final String PTT_TAG = "PTT";
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();
    private final NetworkStatistics networkStatistics = NetworkStatistics.getInstance();
    /**
     * Set true by initRxPlayer before the receiver thread starts and cleared by stopPlayer.
     * receiveLoop runs while it is true, and startPlayer and initRxPlayer return early while it is
     * set, so only one receiver thread runs per session.
     */
    private volatile boolean running = false;
    /** The last receiver thread, which initRxPlayer waits for before it builds a new track. */
    private Thread playThread;

    /**
     * Created by initPlayer, then released and nulled by receiveLoop when it exits, so it is
     * non-null only while a session runs.
     */
    private AudioTrack audioTrack = null;

    public PttAudioPcmPlayer() {
    }

    private void initPlayer() {
        // The track buffer is four times the platform minimum for 48000 Hz mono 16-bit output. For
        // a minimum of 3840 bytes that is 15360 bytes, about 160 ms at 96000 bytes per second.
        int minSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        Logger.debug(PTT_TAG, tag, "initPlayer", "Minimum buffer size=" + minSize);
        Logger.debug(PTT_TAG, tag, "initPlayer", "Audio track max volume=" + AudioTrack.getMaxVolume());
        Logger.debug(PTT_TAG, tag, "initPlayer", "NativeOutputSampleRate=" + AudioTrack.getNativeOutputSampleRate(
                AudioManager.STREAM_VOICE_CALL));

        // Voice-communication usage with the voice-call stream type routes playback like call
        // audio. MODE_STREAM means frames are pushed with write as they arrive rather than loaded
        // up front.
        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(48000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(4 * minSize)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_NONE)
                .build();

        audioTrack.flush();
    }

    /**
     * Fills the passed array with the next frame and returns a count. receiveLoop writes the frame
     * when the count is positive, pauses the track on -3 and ignores other values.
     */
    public native static long getNextPcmJNI(short[] pcmData);

    public native static int flushJitterBuffer();

    public native static int getPktInterval();

    public native static int killJitterBuffer();

    /**
     * Runs on PttReceiverThread at audio priority. Each pass sizes the frame from the current
     * native packet interval, so a change in interval takes effect on the next frame.
     */
    private void receiveLoop() {
        Logger.verbose(PTT_TAG, tag, "receiveLoop", "Thread started");

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        while (running) {
            int pktInterval = getPktInterval();
            // A negative interval skips this pass and the loop polls again straight away, with no
            // sleep.
            if (pktInterval < 0) {
                continue;
            }
            // At 48000 Hz mono there are 48 samples per millisecond, so an interval of 20 gives a
            // 960-sample buffer, 20 ms of audio.
            short[] pcmDataReceived = new short[pktInterval * 48];
            long samples = getNextPcmJNI(pcmDataReceived);
            if (samples > 0) {
                int bufferedSamples = writePlayer(pcmDataReceived);
                Logger.verbose(PTT_TAG, tag, "receiveLoop", "bufferedSamples " + bufferedSamples);

            } else if (samples == -3) {
                // The track is only paused here. The next positive frame goes through writePlayer,
                // which finds the track not playing and calls play, so playback resumes without
                // rebuilding the track.
                audioTrack.pause();
            }
        }
        Logger.debug(PTT_TAG, tag, "receiveLoop", "Thread STOPPED");
        // Teardown runs on the receiver thread once the loop sees running cleared. The track is
        // stopped and released by the same thread that writes to it, and nulled so the next
        // initPlayer builds a fresh one.
        if (!running) {
            Logger.debug(PTT_TAG, tag, "receiveLoop", " doPCM .going to kill buffer ");
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
            networkStatistics.stopRecvStatistics();
            killJitterBuffer();
        }
    }

    private void startReceiverThread() {
        playThread = new Thread(this::receiveLoop);
        playThread.setName("PttReceiverThread");
        playThread.start();
    }

    /**
     * Returns true when the player may start. The incoming call is always registered with the
     * connection service, using the focus channel's display name, before the active-call check. If
     * isInCall throws SecurityException, the status stays false and the player starts anyway. When
     * a call is active, a broadcast asks the phone app to play an in-call alert tone instead, and
     * false is returned.
     */
    private boolean setupTelecomIncomingCall() {
        TelecomManager tm = (TelecomManager)(PTT.getInstance().getSystemService(Context.TELECOM_SERVICE));
        boolean callStatus = false;
        String display = PttData.getChannelCopy(PttData.getFocusChannel()).getDisplayName();
        Logger.debug(PTT_TAG, tag, "setupTelecomIncomingCall", "farDisplayName" + display);
        PTTConnectionService.addNewIncomingCall(1, display);

        try {
            callStatus = tm.isInCall();
        } catch(SecurityException e) {
            Logger.debug(PTT_TAG, tag, "setupTelecomIncomingCall", "Exception" + e.toString());
        }

        Logger.debug(PTT_TAG, tag, "setupTelecomIncomingCall", "Call State :" + callStatus);

        if (!callStatus) {
            //No call in progress, so the player may be started
            return true;
        } else {
            //A call is in progress, so the phone app is asked to play the in-call alert tone
            Logger.debug(PTT_TAG, tag, "setupTelecomIncomingCall",
                    "sending broadcast to BizPhone to play in call alert tone");
            Context context = PTT.getInstance().getApplicationContext();
            Intent intent = new Intent("cisco.intent.action.CALL_CONTROL");
            intent.putExtra("cisco.intent.extra.command",
                    SipCommand.SIPCMD_INCALL_ALERT_TONE.name());
            intent.putExtra("cisco.intent.extra.alert_type", ChannelEvent.ALERT_TYPE_NEW_PTT.name());
            intent.setPackage("com.cisco.phone");
            // setPackage limits delivery to one package, and only receivers holding the named
            // permission get the broadcast.
            context.sendBroadcastAsUser(intent, android.os.Process.myUserHandle(), "cisco.permission.CALL_CONTROL");

            return false;
        }
    }

    /**
     * Writes first and then starts the track if it is not playing, so a new or paused track
     * already has data queued when play is called. Returns the result of AudioTrack.write.
     */
    private int writePlayer(short[] audioData) {
        int res = audioTrack.write(audioData, 0, audioData.length);
        Logger.debug(PTT_TAG, tag, "writePlayer", "player in state=" + audioTrack.getPlayState());

        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.play();
        } else {
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                Logger.debug(PTT_TAG, tag, "writePlayer", "player in state=" + audioTrack.getPlayState());
            }
        }
        return res;
    }

    /**
     * Unlike startPlayer, this does no in-call check. running is set before the thread starts so
     * receiveLoop does not exit at once. The jitter buffer is flushed first so frames left from an
     * earlier session are not played.
     */
    public void initRxPlayer() {

        if (running) {
            Logger.debug(PTT_TAG, tag, "initRxPlayer", "Player already running");
            return;
        }
        Logger.debug(PTT_TAG, tag, "initRxPlayer", "Starting player");
        // A stopped thread may still be in its last pass; it tears down the track it played on.
        if (playThread != null) {
            try {
                playThread.join();
            } catch (InterruptedException ignored) {
            }
        }
        running = true;
        initPlayer();
        flushJitterBuffer();

        networkStatistics.startRecvStatistics();
        startReceiverThread();
    }

    public void startPlayer() {

        if (running) {
            Logger.debug(PTT_TAG, tag, "startPlayer", "Player already running");
            return;
        }
        // When a call is active, setupTelecomIncomingCall has already asked for the alert tone,
        // and the player stays stopped.
        boolean isIdle = setupTelecomIncomingCall();
        if (isIdle) {
            initRxPlayer();
        }
    }

    /**
     * Only clears the flag. The receiver thread finishes its current pass before releasing the
     * track, so the track may still be in use for a short time after this returns.
     */
    public void stopPlayer() {
        Logger.debug(PTT_TAG, tag, "stopPlayer", " stopPlayer .going to stop player " + running);
        if (running) {
            running = false;
        }
    }
}
