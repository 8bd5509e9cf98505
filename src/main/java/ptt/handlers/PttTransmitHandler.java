package ptt.handlers;

import android.os.Handler;
import android.os.Looper;

import com.welviro.slnkptt.AudioCodec;
import com.welviro.slnkptt.AudioRoute;
import com.welviro.slnkptt.AudioStreamState;
import com.welviro.slnkptt.PttData;
import com.welviro.slnkptt.PttStateManager;
import com.welviro.slnkptt.audio.PttAudioPcmRecord;

import java.lang.invoke.MethodHandles;

import logging.Logger;

/**
 * Custom audio handler. Audio recorder and transmit work is posted to this handler so that it runs on the thread
 * of its looper.
 */
public class PttTransmitHandler extends Handler {

    private static final String CLASS_NAME = MethodHandles.lookup().lookupClass().getSimpleName();
    private PttAudioPcmRecord recorder = null;

    /**
     * @param looper Looper to bind the created instance to
     */
    public PttTransmitHandler(final Looper looper) {
        super(looper);
    }

    /**
     * Stores the codec and audio route, creates the recorder if required and marks the audio state as created
     * when it was finalized.
     *
     * @param transmitCodec Codec to transmit with
     */
    private void createAudio(final AudioCodec transmitCodec, final int frameSize, final AudioRoute audioRoute) {
        Logger.debug("PTT", CLASS_NAME, "createAudioRunnable",
                "Handler is executing runnable to create audio");

        PttData.setTransmitCodec(transmitCodec, frameSize);
        PttData.setAudioRoute(audioRoute);

        if (recorder == null) {
            recorder = new PttAudioPcmRecord();
        }

        if (PttStateManager.getEngineState() == AudioStreamState.FINALIZED) {
            PttStateManager.setEngineState(AudioStreamState.CREATED);
            PttStateManager.acquireWakeLock();
            // The timestamp is randomized only when moving from FINALIZED, so it is not reset by
            // repeated creates.
            recorder.randomizeTimestamp();
            PttStateManager.broadcastState();
            Logger.info("PTT", CLASS_NAME, "createAudioRunnable",
                    "Audio engine state = " + PttStateManager.getEngineState().toString());
        } else {
            Logger.debug("PTT", CLASS_NAME, "createAudioRunnable",
                    "Audio engine classes already created.");
        }
    }

    /**
     * Stops the recorder if it exists.
     */
    private void finalizeAudio() {
        Logger.debug("PTT", CLASS_NAME, "finalizeAudioRunnable",
                "Handler is executing runnable to finalize audio: ");

        if (recorder != null) {
            recorder.stopTransmit();
        }

        Logger.info("PTT", CLASS_NAME, "finalizeAudioRunnable",
                "Audio engine state = " + PttStateManager.getEngineState().toString());
    }

    private void stopAudio() {
        Logger.debug("PTT", CLASS_NAME, "stopAudioRunnable",
                "Handler is executing runnable to stop audio");

        if (recorder != null) {
            recorder.stopTransmit();
        }

        Logger.info("PTT", CLASS_NAME, "stopAudioRunnable",
                "Audio engine state = " + PttStateManager.getEngineState().toString());
    }

    /**
     * The recorder starts only when the state is not already TX, so repeated posts do not restart
     * transmission.
     */
    private void startTransmit(final AudioRoute audioRoute) {
        Logger.debug("PTT", CLASS_NAME, "startTxAudioRunnable",
                "Handler is executing runnable to start audio Tx");

        PttData.setAudioRoute(audioRoute);

        if (recorder == null) {
            recorder = new PttAudioPcmRecord();
        }

        if (PttStateManager.getEngineState() != AudioStreamState.TX) {
            recorder.startTransmit();
            PttStateManager.setEngineState(AudioStreamState.TX);
            PttStateManager.broadcastState();
            Logger.info("PTT", CLASS_NAME, "startTxAudioRunnable",
                    "Audio engine state = " + PttStateManager.getEngineState().toString());
        }
    }

    /**
     * Stops the recorder and moves the engine state from TX to STOP, so the next startTransmit
     * starts the recorder again.
     */
    private void stopTransmit() {
        Logger.debug("PTT", CLASS_NAME, "stopTxAudioRunnable",
                " stopTransmit Handler is executing runnable to stop Txaudio");

        if (recorder != null) {
            recorder.stopTransmit();
        }
        if (PttStateManager.getEngineState() == AudioStreamState.TX) {
            PttStateManager.setEngineState(AudioStreamState.STOP);
            PttStateManager.broadcastState();
        }

        Logger.info("PTT", CLASS_NAME, "stopTxAudioRunnable",
                "Audio engine state = " + PttStateManager.getEngineState().toString());
    }


    /*-----------------------------------------------------------------
     * Post methods
     ------------------------------------------------------------------*/

    /**
     * Posts a runnable that will create the engine classes.
     *
     * @param transmitCodec Codec to transmit with
     * @param frameSize Frame size to transmit with
     * @param audioRoute Audio route
     */
    public void postCreateAudio(final AudioCodec transmitCodec, final int frameSize, final AudioRoute audioRoute) {
        post(() -> createAudio(transmitCodec, frameSize, audioRoute));
    }

    /**
     * Posts a runnable that will finalize the engine.
     */
    public void postFinalizeAudio() {
        post(this::finalizeAudio);
    }

    public void postStopAudio() {
        post(this::stopAudio);
    }

    /**
     * Each post queues one call on this handler's looper and returns at once.
     */
    public void postStartTransmit(final AudioRoute audioRoute) {
        post(() -> startTransmit(audioRoute));
    }

    public void postStopTransmit() {
        post(this::stopTransmit);
    }

}
