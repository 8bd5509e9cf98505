package ptt.handlers;

import android.os.Handler;
import android.os.Looper;

import com.welviro.slnkptt.AudioCodec;
import com.welviro.slnkptt.AudioRoute;
import com.welviro.slnkptt.AudioStreamState;
import com.welviro.slnkptt.PttData;
import com.welviro.slnkptt.PttStateManager;
import com.welviro.slnkptt.audio.PttAudioPcmPlayer;
import com.welviro.slnkptt.utils.NetworkStatistics;

import java.lang.invoke.MethodHandles;

import logging.Logger;

/**
 * Custom audio handler. Audio player and audio state work is posted to this handler so that it runs on the thread
 * of its looper.
 */
public class PttAudioHandler extends Handler {
    /**
     * Computed once per class load; it resolves to the simple name of this class.
     */
    private static final String CLASS_NAME = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Holds the audio player class
     */
    private PttAudioPcmPlayer player = null;

    /**
     * @param looper Looper to bind the created instance to
     */
    public PttAudioHandler(final Looper looper) {
        super(looper);
        // The wake lock is set up here so later create and finalize runs can acquire and release
        // it.
        PttStateManager.initWakeLock();
    }

    /**
     * Sets the audio route on the local data object.
     *
     * @param audioRoute Audio route
     */
    private static void setAudioRoute(final AudioRoute audioRoute) {
        Logger.debug("PTT", CLASS_NAME, "setAudioRouteRunnable",
                "Handler is executing runnable to set audio route: " + audioRoute);

        PttData.setAudioRoute(audioRoute);
    }

    /**
     * Stores the codec and audio route, creates the audio player if required and marks the audio state as created
     * when it was finalized.
     *
     * @param transmitCodec Codec to transmit with
     * @param frameSize Frame size
     * @param audioRoute Audio route
     */
    private void createAudio(final AudioCodec transmitCodec, final int frameSize, final AudioRoute audioRoute) {
        Logger.debug("PTT", CLASS_NAME, "createAudioRunnable",
                "Handler is executing runnable to create audio");

        PttData.setTransmitCodec(transmitCodec, frameSize);
        PttData.setAudioRoute(audioRoute);

        // The player is made lazily and kept across create and finalize, so repeated calls reuse
        // one instance.
        if (player == null) {
            player = new PttAudioPcmPlayer();
        }

        // The state only moves to CREATED, with the wake lock taken, when it was FINALIZED, so a
        // second create never acquires the wake lock twice.
        if (PttStateManager.getEngineState() == AudioStreamState.FINALIZED) {
            PttStateManager.setEngineState(AudioStreamState.CREATED);
            PttStateManager.acquireWakeLock();
            PttStateManager.broadcastState();
            Logger.info("PTT", CLASS_NAME, "createAudioRunnable",
                    "Audio engine state = " + PttStateManager.getEngineState().toString());
        } else {
            Logger.debug("PTT", CLASS_NAME, "createAudioRunnable",
                    "Audio engine classes already created.");
        }
    }

    /**
     * Stops the player if it exists and marks the audio state as finalized.
     */
    private void finalizeAudio() {
        Logger.debug("PTT", CLASS_NAME, "finalizeAudioRunnable",
                "Handler is executing runnable to finalize audio: ");

        if (player != null) {
            player.stopPlayer();
        }

        PttStateManager.setEngineState(AudioStreamState.FINALIZED);
        PttStateManager.releaseWakeLock();
        PttStateManager.broadcastState();

        Logger.info("PTT", CLASS_NAME, "finalizeAudioRunnable",
                "Audio engine state = " + PttStateManager.getEngineState().toString());
    }

    /**
     * Plays the waiting tone
     *
     * @param isPrivate boolean
     */
    private static void playWaitStartTone(boolean isPrivate) {
        Logger.debug("PTT", CLASS_NAME, "playWaitStartTone",
                "Handler is executing runnable to play Wait tone");

        WaitingToneController.getInstance().playWaitingTone(isPrivate);
    }

    /**
     * Creates the player when no create has run first, and skips starting it when the state is
     * already RX, so repeated posts do not restart playback.
     */
    private void startRxAudio(final AudioRoute audioRoute) {
        Logger.debug("PTT", CLASS_NAME, "startRxAudioRunnable",
                "Handler is executing runnable to start audio Rx");

        PttData.setAudioRoute(audioRoute);

        if (player == null) {
            player = new PttAudioPcmPlayer();
        }

        if (PttStateManager.getEngineState() != AudioStreamState.RX) {
            // The player starts before the state becomes RX and is broadcast, so listeners never
            // see RX while playback is still off.
            player.startPlayer();
            PttStateManager.setEngineState(AudioStreamState.RX);
            PttStateManager.broadcastState();
            Logger.info("PTT", CLASS_NAME, "startRxAudioRunnable",
                    "Audio engine state = " + PttStateManager.getEngineState().toString());
        }
    }

    /**
     * Does nothing when no player exists yet, so it must follow a create or Rx start to have an
     * effect.
     */
    private void rxPlay(){
        Logger.debug("PTT", CLASS_NAME, "postRxPlay", "start playing the data");
        if (player != null) {
            player.initRxPlayer();
        }
    }

    /**
     * Stops the audio player and the network statistics.
     */
    private void stopAudio() {
        Logger.debug("PTT", CLASS_NAME, "stopAudioRunnable",
                "Handler is executing runnable to stop audio");

        PttStateManager.setEngineState(AudioStreamState.STOP);

        if (null != player) {
            player.stopPlayer();
        }

        NetworkStatistics.getInstance().stopTransStatistics();
        PttStateManager.broadcastState();
        Logger.info("PTT", CLASS_NAME, "stopAudioRunnable",
                "Audio engine state = " + PttStateManager.getEngineState().toString());
    }

    /*-----------------------------------------------------------------------------------------------------------*/

    /*Post method*/
    /*-----------------------------------------------------------------------------------------------------------*/

    /**
     * Posts a runnable that will set the audio route.
     * @param audioRoute Audio route
     */
    public void postSetAudioRoute (final AudioRoute audioRoute) {
        // All post methods queue work in call order on this handler's looper, so state changes run
        // one at a time on that thread.
        post(()-> setAudioRoute(audioRoute));
    }

    /**
     * Posts a runnable that will create the engine classes.
     *
     * @param transmitCodec Codec to transmit with
     * @param frameSize Frame size to transmit with
     * @param audioRoute Audio route
     */
    public void postCreateAudio (final AudioCodec transmitCodec, final int frameSize, final AudioRoute audioRoute) {
        post(() -> createAudio(transmitCodec, frameSize, audioRoute));
    }

    /**
     * Posts a runnable that will finalize the engine.
     */
    public void postFinalizeAudio() {
        post(this::finalizeAudio);
    }

    /**
     * Posts a runnable that plays the waiting tone
     *
     */
    public void postPlayWaitStartTone(boolean isPrivate) {
        post(() -> playWaitStartTone(isPrivate));
    }

    /**
     * Posts a runnable that will start receiving audio from the network.
     * @param audioRoute - Audio route
     */
    public void postStartRxAudio (final AudioRoute audioRoute) {
        post(() -> startRxAudio(audioRoute));
    }

    /**
     * Posts a runnable that will feed the player
     */
    public void postRxPlay(){
        post(this::rxPlay);
    }

    /**
     * Posts a runnable that will stop the network audio stream.
     */
    public void postStopAudio () {
        post(this::stopAudio);
    }
}
