package com.welviro.slnkptt;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.cisco.ptt.R;
import com.welviro.slnkptt.utils.PttConfigHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import logging.Logger;
import ptt.handlers.PttTransmitHandler;

/**
 * Foreground service that records the transmit audio of the focus channel.
 */
public class PttRecorderService extends Service implements PttData.ChannelListener {
    private static final String logTag = PttRecorderService.class.getSimpleName();

    // Thread that deals with recording the PTT audio stream locally to the device
    private HandlerThread handlerThread = null;
    private PttTransmitHandler recorder = null;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("PttRecorderService does not support binding");
    }

    // Receiver for local broadcasts that stop or kill the recorder
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                // A missing event type string would throw in the switch, so extras being non-null
                // is not enough on its own.
                switch (intent.getStringExtra("event_ptt_recorder_type")) {
                    case "event_ptt_recorder_stop_tx":
                        if (recorder != null) { recorder.postStopTransmit(); }
                        break;
                    // Kill stops the whole service; onDestroy then releases the recorder and
                    // thread.
                    case "event_ptt_recorder_kill":
                        stopSelf();
                        break;
                    case "event_ptt_recorder_stop":
                        if(recorder != null) { recorder.postStopAudio(); }
                        break;
                }
            }
        }
    };

    /**
     * Starts the service in the foreground, creates the recorder on its own
     * handler thread and registers for recorder events.
     */
    private void startRecording() {
        // Build the notification we want to show to the user
        Notification notification = PTT.getInstance().getNotificationHelper().createOutgoingBuilder().build();
        // Declare the microphone service type on API 30+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Microphone type is required on API 30+ to record from a foreground service; both
            // branches share the same notification id.
            startForeground(33286, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        }
        else {
            startForeground(33286, notification);
        }

        // Registered before the recorder exists, so state callbacks may arrive while recorder is
        // still null; every use checks it.
        PttData.addListener("PTT_RECORDER_SERVICE", this);

        // Create the recorder on its own handler thread
        if(recorder == null) {
            handlerThread = new HandlerThread("AudioRecorderHandlerThread");
            handlerThread.start();
            final Looper queue = handlerThread.getLooper();

            if (queue != null) {
                recorder = new PttTransmitHandler(queue);
            }
        }

        if (recorder != null) {
            final AudioRoute route = PttData.getAudioRoute();
            // G.711 mu-law when that codec name is configured, otherwise G.726.
            final AudioCodec codec = PttConfigHelper.getInstance().getCodec().equals(getString(R.string.g711mu)) ?
                                        AudioCodec.CODEC_ULAW: AudioCodec.CODEC_726QI;
            // Start the audio device on the handler queue
            recorder.postCreateAudio(codec, 20, route);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver,
            new IntentFilter("action_ptt_recorder_events"));
        // If we are already in transmit state (transmitting after backgrounding), notify service handler queue
        if (PttStateManager.getChannelState() == ChannelState.PTT_CHAN_STATE_TRANSMIT) {
            // Replays a transmit that started before the service existed, since that transition
            // was already notified.
            onFocusChannelStateChanged(PttData.getFocusChannel(), ChannelState.PTT_CHAN_STATE_TRANSMIT);
        }
    }

    // Stop the audio when the focus channel reaches end of transmission or waits
    @Override
    public void onFocusChannelChanged(int channel, ChannelState channelState) {
        logEvent("focusChannelChanged", "" + channel + ", " + channelState.toString());

        if (channelState == ChannelState.PTT_CHAN_STATE_EOT || channelState == ChannelState.PTT_CHAN_STATE_WAITING) {
            if(recorder != null) {
                recorder.postStopAudio();
            }
        }
    }

    // Finalize the audio when the focus channel is ignored
    @Override
    public void onFocusChannelIgnored(int channel) {
        logEvent("focusChannelIgnored", "" + channel);
        if(recorder != null) {
            recorder.postFinalizeAudio();
        }
    }

    @Override
    public void onChannelStateChanged(int channel, ChannelState channelState) {
        logEvent("normalChannelStateChanged", "" +channel + ", " + channelState.toString());
    }
    @Override
    public void onChannelIgnored(int channel) {
        logEvent("channelIgnored", "" + channel);
    }
    @Override
    public void onChannelIgnoredResume(int channel) {
        logEvent("channelIgnoredResume", "" + channel);
    }
    @Override
    public void onHistoryChanged(int channel) {
        logEvent("historyChanged", "" + channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logEvent("onStartCommand", "started");
        // Not restarted by the system if killed; recording restarts only when started again.
        return START_NOT_STICKY;
    }

    // Drive the recorder from the focus channel state
    @Override
    public void onFocusChannelStateChanged(int focusChannelId, ChannelState newState) {
        logEvent("focusChannelStateChange", "" + focusChannelId + ", " + newState.toString());
        final AudioRoute route = PttData.getAudioRoute();
        final AudioCodec codec = PttConfigHelper.getInstance().getCodec().equals(getString(R.string.g711mu)) ?
                    AudioCodec.CODEC_ULAW: AudioCodec.CODEC_726QI;
        switch (newState) {
            case PTT_CHAN_STATE_ALERT:
                // Alert prepares the audio device ahead of transmit.
                if(recorder != null) { recorder.postCreateAudio(codec, 20, route); }
                break;

            case PTT_CHAN_STATE_TRANSMIT:
                if(recorder != null) {
                    // Audio is created again before transmit starts, so transmit works even if
                    // alert was skipped.
                    recorder.postCreateAudio(codec, 20, route);
                    recorder.postStartTransmit(route);
                }
                break;

            case PTT_CHAN_STATE_WAITING:
                if(recorder != null) { recorder.postStopAudio(); }
                break;

            case PTT_CHAN_STATE_EOT:
                if(recorder != null) { recorder.postStopAudio(); }
                // End of transmission stops audio, then ends the service.
                stopSelf();
                break;

            case PTT_CHAN_STATE_NONE:
            case PTT_CHAN_STATE_IDLE:
                if(recorder != null) {
                    // None and idle finalize rather than just stop, then end the service.
                    recorder.postFinalizeAudio();
                }
                stopSelf();
                break;
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        logEvent("onCreate", "created");
        startRecording();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        logEvent("onDestroy", "ended");

        PttData.removeListener("PTT_RECORDER_SERVICE");

        if(recorder != null) {
            // Stop is queued before finalize so the handler thread processes them in that order.
            recorder.postStopAudio();
            recorder.postFinalizeAudio();
        }
        // Quits once the messages already queued, including those just posted, have run.
        handlerThread.quitSafely();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
    }
    private static void logEvent(String func, String data) {
        Logger.debug("PTT", logTag, func, data);
    }
}
