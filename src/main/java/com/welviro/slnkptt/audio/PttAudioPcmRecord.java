/*
 * Captures microphone audio and sends it as push-to-talk frames through native code. startTransmit
 * announces PTT_INIT on the PTT_TX_PROGRESS intent, reads the transmit codec and focus channel
 * from PttData, places an outgoing call and builds the recorder. It then starts one of two
 * threads: transmitLoop, which reads 20 ms blocks from the microphone, or, when both debug
 * settings are on, playStream, which reads them from a configured PCM file and also plays them
 * locally. Both threads handle each frame the same way: send it, count it, broadcast PTT_START at
 * the eleventh frame, and advance the timestamp only for frames the native layer accepted.
 * stopTransmit clears the transmitting flag, and the running thread then releases its audio object
 * and unregisters the state receiver.
 */
package com.welviro.slnkptt.audio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cisco.ptt.R;
import com.welviro.slnkptt.AudioCodec;
import com.welviro.slnkptt.FloatingViewService;
import com.welviro.slnkptt.PTT;
import com.welviro.slnkptt.PttData;
import com.welviro.slnkptt.PttJobService;
import com.welviro.slnkptt.connectionservice.PTTConnectionService;
import com.welviro.slnkptt.utils.NetworkStatistics;
import com.welviro.slnkptt.utils.PttConfigHelper;

import receivers.FloatingViewReceiver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.concurrent.ThreadLocalRandom;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import logging.Logger;

public class PttAudioPcmRecord {
    private static final String PTT_TAG = "PTT";
    /**
     * A sendNextPcmFrameJNI result at or below this byte count means the frame was not shipped: it
     * is counted in badFrameCount and the timestamp is not advanced.
     */
    private static final int PTT_CAN_SHIP_BYTES = 26;
    private static final long PTT_FRAME_TIMESTAMP_INCR = 160L;
    private final static String tag = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Frame timestamp passed to native code. It is seeded by randomizeTimestamp and never reset by
     * startTransmit, so it carries on across transmissions.
     */
    private long timestamp;
    /**
     * Frames handed to native code in the current transmission. startTransmit resets it to 0, and
     * it is also passed as the sample number argument.
     */
    private int packetCount;
    private int badFrameCount;
    /**
     * Set by startTransmit from PttData.getFocusChannel and passed to native code as the channel
     * argument of every frame.
     */
    private int channel;
    /**
     * Set from PttData.getTransmitCodec; its code is passed as the codec argument of every
     * frame.
     */
    private AudioCodec transmitCodec;
    private FloatingViewReceiver pttStateReceiver;
    /**
     * Set true by startTransmit after setup and cleared by stopTransmit. Both worker loops poll it
     * and do their own teardown when it turns false.
     */
    private volatile boolean transmitting = false;
    private NetworkStatistics networkStatistics;

    private AudioRecord audioRecord;
    private AcousticEchoCanceler canceler;
    private NoiseSuppressor noiseSuppressor;
    /** The thread of the last transmission, which startTransmit waits for before a new one. */
    private Thread workerThread;

    private AudioTrack playbackTrack = null;
 

    /**
     * Returns the number of bytes sent for the frame. Only results above PTT_CAN_SHIP_BYTES count
     * as a shipped frame.
     */
    public static native int sendNextPcmFrameJNI(short[] pcmData, int pcmSamples, long timestamp, int sampleNo,
                                                 int codec, int channel);

    /**
     * Registering at construction means the receiver already exists before the first
     * startTransmit, which makes the call in startTransmit a no-op until a worker loop unregisters
     * it.
     */
    public PttAudioPcmRecord() {
        Logger.debug(PTT_TAG, tag, "PttAudioPcmRecord", " registerPttStateChangeReceiver ");
        registerPttStateChangeReceiver();
    }

    /**
     * Builds a 48000 Hz mono 16-bit recorder on the voice-communication source with four times the
     * minimum buffer. It attaches echo cancellation when the platform offers it and noise
     * suppression when one can be created. It does not start recording; transmitLoop does that.
     */
    private void initRecorder() {

        int SAMPLE_FREQUENCY = 48000;
        final int AUDIO_ENCODING_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

        Logger.debug(PTT_TAG, tag, "initRecorder", "Trying to get the lock on audio recorder");

        // transmitLoop holds this class-wide lock for its whole run. A new recorder therefore
        // cannot be built while any instance is still recording; this call waits until the
        // previous loop has released its recorder.
        synchronized (PttAudioPcmRecord.class) {

            Logger.debug(PTT_TAG, tag, "initRecorder", "Got the lock on audio recorder");

            int minSize = AudioRecord.getMinBufferSize(SAMPLE_FREQUENCY, AudioFormat.CHANNEL_IN_MONO, AUDIO_ENCODING_FORMAT);

            AudioRecord.Builder builder = new AudioRecord.Builder();
            builder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AUDIO_ENCODING_FORMAT)
                            .setSampleRate(SAMPLE_FREQUENCY)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build());
            builder.setBufferSizeInBytes(4 * minSize);
            audioRecord = builder.build();
            // Both effects attach to this recorder's audio session, so they act only on its input.
            int audioSession = audioRecord.getAudioSessionId();

            if (AcousticEchoCanceler.isAvailable()) {
                canceler = AcousticEchoCanceler.create(audioSession);
                if (canceler != null) {
                    canceler.setEnabled(true);
                } else {
                    Logger.error(PTT_TAG, tag, "initRecorder", "Failed to enable AcousticEchoCanceler");
                }
            } else {
                Logger.debug(PTT_TAG, tag, "initRecorder", "AcousticEchoCanceler is not available");
            }

            noiseSuppressor = NoiseSuppressor.create(audioSession);
            if (noiseSuppressor != null) {
                noiseSuppressor.setEnabled(true);
            }
        }

        Logger.debug(PTT_TAG, tag, "initRecorder", "Lock released");
    }

    // Debug path: plays the configured PCM file locally and transmits it instead of microphone audio
    private void playStream() {
        // The local playback track uses the same 48000 Hz mono 16-bit format as the frames sent,
        // in low-latency mode. It is released, with the recorder, when the thread ends.
        int minSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        AudioTrack.Builder builder_pb = new AudioTrack.Builder();

        builder_pb.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                .build());
        builder_pb.setAudioFormat(new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(48000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build());
        builder_pb.setTransferMode(AudioTrack.MODE_STREAM);
        builder_pb.setBufferSizeInBytes(4 * minSize);
        builder_pb.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);

        playbackTrack = builder_pb.build();

        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {

            String filePath = PttConfigHelper.getInstance().getDebugFile(true);
            // With no file configured, a toast is posted to the main looper, because Toast needs a
            // looper thread. The state receiver is unregistered so the transmit state ends, and
            // nothing is sent.
            if (filePath == null || filePath.length() == 0) {
                Logger.debug(PTT_TAG, tag, "playStream", "file path is null or empty so showing toast");

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(PttAudioPcmRecord::showMissingFileToast);
                unregisterPttStateChangeReceiver("playStream");
                return;
            }

            Uri uri = Uri.parse(filePath);
            inputStream = PTT.getInstance().getContentResolver().openInputStream(uri);
            double totalAvailableBytes = 0;
            if (inputStream != null) {
                // The byte estimate from available(), in 1920-byte frames, bounds the loop below,
                // and the end of the file or transmitting turning false also ends it.
                totalAvailableBytes = inputStream.available();
                bufferedInputStream = new BufferedInputStream(inputStream);
            } else {
                Logger.debug(PTT_TAG, tag, "playStream", "inputStream is NULL");
                if (inputStream != null) {
                    inputStream.close();
                }
                return;
            }

            Logger.verbose(PTT_TAG, tag, "nosofpackets", "Packet:" + totalAvailableBytes);

            for (long i = 0; i < totalAvailableBytes / 1920; i++) {

                // The finally block below releases the track and unregisters the receiver.
                if (!transmitting) {
                    break;
                }

                // 1920 bytes hold 960 16-bit samples, 20 ms at 48000 Hz, the same block size
                // transmitLoop reads from the microphone.
                byte[] buffer = new byte[1920];
                if (bufferedInputStream.read(buffer, 0, 1920) < 0) {
                    break;
                }

                Logger.verbose(PTT_TAG, tag, "transmitLoop", "Packet:" + (i + 1));

                short[] audioData = new short[960];
                for (int j = 0; j < 960; j++) {
                    // Builds a little-endian signed sample: the low byte is masked to 0..255 and
                    // the high byte keeps its sign when shifted. Bytes 0x34, 0x12 give 0x1234;
                    // bytes 0xFF, 0xFF give -1.
                    audioData[j] = (short) ((buffer[2 * j + 0] & 0xff) | (buffer[2 * j + 1] << 8));
                }

                // Each frame is played on the device before it is sent, so the file content can be
                // heard while it is transmitted.
                playFrame(audioData);
                int codec = transmitCodec.getCode();
                int totalBytesSent = PttAudioPcmRecord.sendNextPcmFrameJNI(audioData, 160, timestamp,
                        packetCount, codec, channel);
                Logger.verbose(PTT_TAG, tag, "transmitLoop", "totalBytesSent:" + totalBytesSent);
                // packetCount is checked before it is incremented, so PTT_START goes out once, on
                // the eleventh frame (count 10), after ten frames have already been sent.
                if (packetCount == 10) {
                    // Start PTT when min packets are transmitted.
                    Intent broadCastIntent = new Intent("cisco.intent.action.PTT_TX_PROGRESS");
                    broadCastIntent.putExtra("cisco.intent.extra.EVENT", "PTT_START");
                    LocalBroadcastManager.getInstance(PTT.getInstance()).sendBroadcast(broadCastIntent);
                    Logger.debug(PTT_TAG, tag, "transmitLoop", " PttState : PTT_START");
                }
                packetCount += 1;
                networkStatistics.setTransmitTotal(packetCount);

                // An accepted frame advances the timestamp by 160: starting at 100000, three
                // accepted frames give 100480. A rejected frame only raises badFrameCount, so the
                // next frame reuses the same timestamp.
                if (totalBytesSent > PTT_CAN_SHIP_BYTES) {
                    timestamp += PTT_FRAME_TIMESTAMP_INCR;
                } else {
                    badFrameCount += 1;
                    networkStatistics.setDiscardBase(badFrameCount);
                }
            }
        } catch (Exception e) {
            // Any failure while opening or reading the file ends the debug transmission; the
            // finally block below unregisters the state receiver.
            Logger.verbose(PTT_TAG, tag, "transmitLoop", "Exception  " + e.toString());
        } finally {
            // Runs on every exit path, including the early returns, so the streams are closed in
            // all cases.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The track, the recorder and its effects are released on every exit path, and the
            // state receiver is unregistered, so a file sent to its end ends the transmission.
            if (playbackTrack != null) {
                playbackTrack.stop();
                playbackTrack.release();
                playbackTrack = null;
            }
            releaseEffects();
            audioRecord.release();
            audioRecord = null;
            unregisterPttStateChangeReceiver("playStream");
        }
    }

    /**
     * Runs on PttTransmitterThread at audio priority. It holds the class lock from the start of
     * recording until the recorder is released, and initRecorder waits on that lock.
     */
    private void transmitLoop() {

        Logger.verbose(PTT_TAG, tag, "transmitLoop", "Thread started");

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        Logger.debug(PTT_TAG, tag, "transmitLoop", "Trying to get the lock on audio recorder");

        synchronized (PttAudioPcmRecord.class) {

            Logger.debug(PTT_TAG, tag, "transmitLoop", "Got the lock on audio recorder");

            audioRecord.startRecording();

            networkStatistics = NetworkStatistics.getInstance();
            while (transmitting) {

                int bufferSize = 960;
                short[] audioData = new short[bufferSize];
                // READ_BLOCKING waits for the full 960 samples, 20 ms at 48000 Hz. Only a full
                // block is sent; a zero result backs off for 25 ms, and any other result is logged
                // before the loop reads again.
                int rc = audioRecord.read(audioData, 0, bufferSize, AudioRecord.READ_BLOCKING);
                int codec = transmitCodec.getCode();

                if (rc == bufferSize) {
                    int totalBytesSent = PttAudioPcmRecord.sendNextPcmFrameJNI(audioData, 160, timestamp,
                            packetCount, codec, channel);
                    if (packetCount == 10) {
                        // Start PTT when min packets are transmitted.
                        Intent broadCastIntent = new Intent("cisco.intent.action.PTT_TX_PROGRESS");
                        broadCastIntent.putExtra("cisco.intent.extra.EVENT", "PTT_START");
                        LocalBroadcastManager.getInstance(PTT.getInstance()).sendBroadcast(broadCastIntent);
                        Logger.debug(PTT_TAG, tag, "transmitLoop", " PttState : PTT_START");
                    }
                    packetCount += 1;
                    networkStatistics.setTransmitTotal(packetCount);

                    if (totalBytesSent > PTT_CAN_SHIP_BYTES) {
                        timestamp += PTT_FRAME_TIMESTAMP_INCR;
                    } else {
                        badFrameCount += 1;
                        networkStatistics.setDiscardBase(badFrameCount);
                    }
                } else if (rc == 0) {
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    Logger.warn(PTT_TAG, tag, "transmitLoop", "Error code=" + rc);
                }
            }

            Logger.debug(PTT_TAG, tag, "transmitLoop", "Thread STOPPED");

            // Teardown happens on this thread once transmitting is false. The recorder is stopped,
            // released and nulled before the lock is dropped, so the next initRecorder builds a
            // fresh one.
            audioRecord.stop();
            releaseEffects();
            audioRecord.release();
            audioRecord = null;
            unregisterPttStateChangeReceiver("transmitLoop");
        }

        Logger.verbose(PTT_TAG, tag, "transmitLoop", "Lock released");
    }

    private void startStreamThread() {
        Thread streamThread = new Thread(this::playStream);
        workerThread = streamThread;
        streamThread.start();
    }

    private void releaseEffects() {
        if (canceler != null) {
            canceler.release();
            canceler = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
    }

    /**
     * The null check makes repeated calls harmless. A new receiver is created only after
     * unregisterPttStateChangeReceiver has cleared the field.
     */
    private void registerPttStateChangeReceiver() {

        if (pttStateReceiver == null) {
            pttStateReceiver = new FloatingViewReceiver();
            IntentFilter broadCastFilter = new IntentFilter("cisco.intent.action.PTT_TX_PROGRESS");
            LocalBroadcastManager.getInstance(PTT.getInstance()).registerReceiver(pttStateReceiver, broadCastFilter);
        } else {
            Logger.debug(PTT_TAG, tag, "registerPttStateChangeReceiver",
                    " registerPttStateChangeReceiver : Already instantiated");
        }
    }

    /**
     * Passes 1 and a fixed local SIP address to PTTConnectionService.placeCall before the recorder
     * is built.
     */
    private void setupTelecomOutgoingCall() {
        Logger.verbose(PTT_TAG, tag, "setupTelecomOutgoingCall", "Thread started");
        PTTConnectionService.placeCall(PTT.getInstance(), 1, "sip:pttuser@127.0.0.1");
    }

    private void startTransmitterThread() {
        Thread transmitterThread = new Thread(this::transmitLoop);
        transmitterThread.setName("PttTransmitterThread");
        workerThread = transmitterThread;
        transmitterThread.start();
    }

    /**
     * Acts only while a receiver is registered, so the several exit paths of playStream and
     * transmitLoop can all call it. It asks the active job service, if there is one, to send a
     * key-release broadcast, stops the floating view service, then unregisters and clears the
     * receiver. caller only labels the log line.
     */
    private void unregisterPttStateChangeReceiver(final String caller) {
        if (pttStateReceiver != null) {
            Logger.debug(PTT_TAG, tag, caller, " unregisterPttStateChangeReceiver ");
            PttJobService jobServiceObj = PttJobService.activeService;
            if (jobServiceObj != null) {
                jobServiceObj.sendKeyReleaseBroadcast();
            }

            Intent floatingViewIntent = new Intent(PTT.getInstance(), FloatingViewService.class);
            PTT.getInstance().stopService(floatingViewIntent);
            LocalBroadcastManager.getInstance(PTT.getInstance()).unregisterReceiver(pttStateReceiver);
            pttStateReceiver = null;
        }
    }

    /**
     * Writes the 960-sample frame before starting the track, so a new track, which begins stopped,
     * has data queued when play is called. Other non-playing states are only logged.
     */
    private void playFrame(short[] audioData) {
        playbackTrack.write(audioData, 0, 960);
        if (playbackTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
            playbackTrack.play();
        } else {
            if (playbackTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                Logger.debug(PTT_TAG, tag, "writePlayer", "player in state=" + playbackTrack.getPlayState());
            }
        }
    }

    /**
     * Returns at once while a transmission runs. Order matters here: the receiver is registered
     * before PTT_INIT is broadcast, the recorder is built before transmitting is set, and
     * transmitting is set before either thread starts, because both loops exit as soon as they see
     * it false. Counters are reset, but the timestamp is not.
     */
    public void startTransmit() {

        if (transmitting) {
            return;
        }
        // The last transmission's thread unregisters the receiver when it ends, so it must end
        // before the receiver is registered for this one.
        if (workerThread != null) {
            try {
                workerThread.join();
            } catch (InterruptedException ignored) {
            }
        }
        Logger.debug(PTT_TAG, tag, "startTransmit", " registerPttStateChangeReceiver ");
        registerPttStateChangeReceiver();

        Intent broadCastEvent = new Intent("cisco.intent.action.PTT_TX_PROGRESS");
        broadCastEvent.putExtra("cisco.intent.extra.EVENT", "PTT_INIT");
        LocalBroadcastManager.getInstance(PTT.getInstance()).sendBroadcast(broadCastEvent);
        Logger.debug(PTT_TAG, tag, "PttAudioPcmRecord", " PttState : PTT_INIT");

        transmitCodec = PttData.getTransmitCodec();
        channel = PttData.getFocusChannel();
        setupTelecomOutgoingCall();
        initRecorder();

        packetCount = 0;
        badFrameCount = 0;
        transmitting = true;

        networkStatistics = NetworkStatistics.getInstance();
        networkStatistics.startTransStatistics();

        boolean isSecretSettingsExposed = PttConfigHelper.getInstance().isSecretSettingsExposed();
        boolean isDebugEnabled = PttConfigHelper.getInstance().isDebugEnabled();
        Logger.debug(PTT_TAG, tag, "startTransmit", "isSecretSettingsExposed :" + isSecretSettingsExposed
                + "isDebugEnabled :" + isDebugEnabled);
        // Both settings must be on for the file path; otherwise the microphone is used.
        if (isSecretSettingsExposed && isDebugEnabled) {
            startStreamThread();
        } else {
            startTransmitterThread();
        }
    }

    /**
     * Only clears the flag. The running thread sends no more frames after its current pass and
     * then releases its own audio object.
     */
    public void stopTransmit() {
        Logger.verbose(PTT_TAG, tag, "stopTransmit", "stopTransmit");
        transmitting = false;
    }

    /**
     * Picks a start value from 100000 inclusive up to 10000000 exclusive; each later accepted
     * frame adds 160 to it.
     */
    public void randomizeTimestamp() {
        timestamp = ThreadLocalRandom.current().nextInt(100000, 10000000);
    }

    /**
     * playStream posts this to the main looper because it runs on a worker thread.
     */
    private static void showMissingFileToast() {
        Context context = PTT.getInstance();
        CharSequence text = context.getText(R.string.please_provide_debug_file);
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }
}
