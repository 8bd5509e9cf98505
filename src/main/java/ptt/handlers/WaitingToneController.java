/*
 * Plays the push-to-talk start and stop tones on the call stream and manages the call volume
 * around them. A lazily created singleton prepares two MediaPlayers from assets once and reuses
 * them. playTransmitTone saves the current stream volume into restoreVolume on a background task.
 * For an ACTIVE connection 1 it then raises the stream to the configured PTT percentage before the
 * start tone. playWaitingTone later writes the saved volume back and, by connection state, plays
 * the stop tone, tears the connection down, or both. The stop tone's completion listener does that
 * restore and teardown itself, and restoreVolume only holds a saved level once playTransmitTone
 * has run.
 */
package ptt.handlers;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telecom.CallAudioState;

import com.welviro.slnkptt.PTT;
import com.welviro.slnkptt.PttJobService;
import com.welviro.slnkptt.PttStateManager;
import com.welviro.slnkptt.activities.PTTActivity;
import com.welviro.slnkptt.connectionservice.PTTConnectionService;
import com.welviro.slnkptt.connectionservice.PttConnection;
import com.welviro.slnkptt.utils.PttConfigHelper;

import app.ptt.service.ActivityRegistry;

import java.io.IOException;
import java.lang.invoke.MethodHandles;

import logging.Logger;

public class WaitingToneController   {

    private static final String CLASS_NAME = MethodHandles.lookup().lookupClass().getSimpleName();

    // Current PTT call volume
    private volatile int pttVolume = 0;
    /**
     * Stream volume read just before the start tone, and written back to the stream by
     * restoreCallVolume.
     */
    private volatile int restoreVolume;

    /**
     * volatile is what lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile WaitingToneController instance = null;
    /**
     * Both players are built and prepared once in the constructor. If initTones catches an
     * IOException, one or both can stay null.
     */
    private MediaPlayer startTonePlayer, stopTonePlayer;

    /**
     * These services come from the application object when the singleton is built, so
     * PTT.getInstance() must already be usable on the first getInstance call.
     */
    private final AudioManager audioManager =  (AudioManager) PTT.getInstance().getSystemService(Context.AUDIO_SERVICE);
    private final Vibrator vibrator = (Vibrator) PTT.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
    private final ContentResolver contentResolver = PTT.getInstance().getContentResolver();

    private WaitingToneController(){
        initTones();
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two racing threads from both constructing one.
     */
    public static WaitingToneController getInstance(){

        if(instance == null){
            synchronized (WaitingToneController.class){
                if (instance == null){
                    instance = new WaitingToneController();
                }
            }
        }

        return instance;
    }


    private void initTones() {

        try {

            Context context = PTT.getInstance().getApplicationContext();

            // Tones use the voice-call stream with audibility enforced, so they follow the stream
            // volume that setPttVolumeForCall changes.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .build();

            // The offset and length are passed because the asset lives inside the package file;
            // the descriptor is closed once setDataSource has taken it.
            AssetFileDescriptor startToneFileDescriptor = context.getAssets().openFd("start.ogg");
            startTonePlayer = new MediaPlayer();
            startTonePlayer.setDataSource(startToneFileDescriptor.getFileDescriptor(),
                    startToneFileDescriptor.getStartOffset(), startToneFileDescriptor.getLength());
            startToneFileDescriptor.close();
            startTonePlayer.setAudioAttributes(audioAttributes);
            startTonePlayer.setVolume(0.8f, 0.8f);
            // prepare() is synchronous, so each player can start() at once when a tone is needed.
            startTonePlayer.prepare();
            startTonePlayer.setOnCompletionListener(this::onTransmitToneCompleted);


            AssetFileDescriptor stopToneFileDescriptor = context.getAssets().openFd("stop.ogg");
            stopTonePlayer = new MediaPlayer();
            stopTonePlayer.setDataSource(stopToneFileDescriptor.getFileDescriptor(),
                    stopToneFileDescriptor.getStartOffset(), stopToneFileDescriptor.getLength());
            stopToneFileDescriptor.close();
            stopTonePlayer.setAudioAttributes(audioAttributes);
            stopTonePlayer.setVolume(0.8f, 0.8f);
            stopTonePlayer.prepare();
            // The stop tone's end closes the exchange: the call volume is restored and connection
            // 1 is rerouted and disconnected.
            stopTonePlayer.setOnCompletionListener(this::onWaitingToneCompleted);
        } catch (IOException ex) {
            Logger.error("PTT", CLASS_NAME, "initTones",
                    "Handled exception: " + ex.getMessage());
        }
    }

    private void onTransmitToneCompleted(MediaPlayer mediaPlayer) {
        Logger.debug("PTT", CLASS_NAME, "initTones", "OnCompletionListen: Transmit player");
    }

    private void onWaitingToneCompleted(MediaPlayer mediaPlayer) {

        Logger.debug("PTT", CLASS_NAME, "initTones", "OnCompletionListen: Waiting player");
        restoreCallVolume();
        configureConnectionState();
    }

    /**
     * Bluetooth wins whenever the headset profile is connected, with or without a wired headset. A
     * wired headset alone gives the wired route, otherwise the earpiece is used.
     */
    @SuppressLint("MissingPermission")
    private void configureConnectionState() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        int audioRoute = CallAudioState.ROUTE_EARPIECE;

        if ((PttJobService.isWiredHeadsetPlugged() && bluetoothAdapter != null && bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED) ||
                (bluetoothAdapter != null && bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED)) {

            audioRoute = CallAudioState.ROUTE_BLUETOOTH;
        } else if (PttJobService.isWiredHeadsetPlugged()) {

            audioRoute = CallAudioState.ROUTE_WIRED_HEADSET;
        }

        // Only connection id 1 is handled. The route is set before the user and network
        // disconnects.
        PTTConnectionService.userChangeAudioRoute(1, audioRoute);
        PTTConnectionService.userDisconnect(1, false);
        PTTConnectionService.networkDisconnected(1);

        // On a locked screen the activity registered as "PTT_UI" is finished, unless it is absent
        // or already finishing.
        KeyguardManager km =(KeyguardManager) PTT.getInstance().getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {
            PTTActivity activity =
                    (PTTActivity) ActivityRegistry.getInstance().getObserver("PTT_UI");
            if (null != activity && !activity.isFinishing()) {
                Logger.debug("PTT", CLASS_NAME,  "Waiting tone : onCompletion","Phone is locked so need to finish PTT activity");
                activity.finish();
            } else {
                Logger.debug("PTT", CLASS_NAME,  "Waiting tone : onCompletion","PTT activity is not running or its finishing");
            }
        } else {
            Logger.debug("PTT", CLASS_NAME,  "Waiting tone : onCompletion","Key pad is not locked so do not finish PTT activity");
        }
    }

    /**
     * Vibrates for 300 ms if vibrate-when-ringing is non-zero or the ringer is in vibrate mode. A
     * missing setting leaves vibWhenRing at 0, so ringer mode alone decides.
     */
    private void startTonePlayback(MediaPlayer tonePlayer) {
        int vibWhenRing = 0;

        try {
            vibWhenRing = Settings.System.getInt(
                    contentResolver, Settings.System.VIBRATE_WHEN_RINGING);
        } catch (Settings.SettingNotFoundException e) {
            Logger.error("PTT", CLASS_NAME, "playTransmitTone",
                    "Handled exception " + e.getMessage());
        }

        // Vibrate when vibrate-when-ringing is on or the ringer is in vibrate mode
        if (vibWhenRing != 0 || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
        }


        tonePlayer.start();
    }

    /**
     * Used while the call is still DIALING or RINGING, so the connection is rejected rather than
     * disconnected.
     */
    private void resetConnection() {

        PTTConnectionService.userReject(1);
        PTTConnectionService.networkDisconnected(1);
    }

    /**
     * Turns the absolute pttVolume back into a percentage, for example 5 of a maximum 7 gives 500
     * / 7 = 71 by integer division. That percentage is stored, then the saved restoreVolume is
     * written back to the stream.
     */
    private void restoreCallVolume() {

        int streamType = getStreamType();
        int newPttVolume = (pttVolume * 100) / audioManager.getStreamMaxVolume(streamType);

        Logger.debug("PTT", CLASS_NAME, "Waiting Player : onCompletion ", " Current call Volume :" + pttVolume + " Restore Call volume :" + restoreVolume + " New PTT volume :" + newPttVolume);

        PttConfigHelper.getInstance().setPttVolume(newPttVolume);
        audioManager.setStreamVolume(streamType, restoreVolume, 0);
    }


    /**
     * Uses the Bluetooth SCO stream when the configured route is Bluetooth, otherwise the
     * voice-call stream.
     */
    private int getStreamType() {
        int streamType;
        if (PttConfigHelper.getInstance().getAudioRoute() == CallAudioState.ROUTE_BLUETOOTH) {
            streamType = AudioManager.STREAM_BLUETOOTH_SCO;
        } else {
            streamType = AudioManager.STREAM_VOICE_CALL;
        }
        return streamType;
    }

    /**
     * Plays the waiting tone on an active connection, or restores the call volume and connection state
     * @param isPrivate - Private call or not
     */
    public void playWaitingTone(boolean isPrivate) {

        Logger.error("PTT", CLASS_NAME, "playWaitingTone",
                "State: " + PttStateManager.getEngineState().name());

        // When connection 1 does not exist, nothing is done: no tone and no volume restore.
        PttConnection connection = PTTConnectionService.connections.get(1);
        if (null != connection) {
            PttConnection.ConnectionState connectionState = connection.getConnectionState();
            Logger.error("PTT", CLASS_NAME, "playWaitingTone",
                    "State: " + connectionState.name());

            // Under total-silence Do Not Disturb, or on a private call, the stop tone is skipped.
            // The restore and teardown the tone's completion listener would do then run at once.
            boolean isMissingPTT = PttConfigHelper.isDndTotalSilence();
            switch (connectionState) {
                case ACTIVE:
                    if (isMissingPTT || isPrivate) {
                        restoreCallVolume();
                        configureConnectionState();
                    } else {
                        // Volume restore and teardown follow later, in onWaitingToneCompleted.
                        startTonePlayback(stopTonePlayer);
                    }
                    break;
                case DIALING:
                case RINGING:
                    restoreCallVolume();
                    resetConnection();
                    break;
                // Any other state only restores the volume and leaves the connection as it is.
                default:
                    restoreCallVolume();
                    break;
            }
        }
    }

    /**
     * Converts the configured percentage into an absolute stream level, for example 70% of a
     * maximum 7 gives 490 / 100 = 4. The level is kept in pttVolume for restoreCallVolume, which
     * turns 4 back into 4 * 100 / 7 = 57.
     */
    private void setPttVolumeForCall() {
        int streamType = getStreamType();
        int pttVolumePercent = PttConfigHelper.getInstance().getPttVolume();
        int newCallVolume = (pttVolumePercent * audioManager.getStreamMaxVolume(streamType)) / 100;

        this.pttVolume = newCallVolume;

        Logger.debug("PTT", CLASS_NAME, "transmitPlayTone",
                " Current Call Volume :" + restoreVolume +
                        " PTT Volume :" + pttVolumePercent +
                        " New Call Volume :" + newCallVolume);

        audioManager.setStreamVolume(streamType, newCallVolume, 0);
        Logger.debug("PTT", CLASS_NAME, "transmitPlayTone",
                " NEW VOLUME SET: " + audioManager.getStreamVolume(streamType));
    }

    /**
     * The work runs on AsyncTask's shared background executor, so this returns at once.
     */
    public void playTransmitTone(){

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                Logger.error("PTT", CLASS_NAME, "playTransmitTone",
                        "State: " + PttStateManager.getEngineState().name());

                // The current level is saved before any connection check, so it is overwritten
                // even when no tone follows.
                restoreVolume = audioManager.getStreamVolume(getStreamType());

                PttConnection connection = PTTConnectionService.connections.get(1);
                if (null != connection) {
                    PttConnection.ConnectionState connectionState = connection.getConnectionState();
                    Logger.error("PTT", CLASS_NAME, "playTransmitTone",
                            "State: " + connectionState.name());

                    // In ACTIVE the volume is raised even under total-silence Do Not Disturb; only
                    // the tone itself is skipped.
                    boolean isMissingPTT = PttConfigHelper.isDndTotalSilence();
                    switch (connectionState) {
                        case ACTIVE:
                            setPttVolumeForCall();
                            if (!isMissingPTT) {
                                startTonePlayback(startTonePlayer);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Sets the absolute level that restoreCallVolume converts back; setPttVolumeForCall overwrites
     * it on the next ACTIVE transmit tone.
     */
    public void setPttVolume(int callVolume){
        this.pttVolume = callVolume;
    }
}
