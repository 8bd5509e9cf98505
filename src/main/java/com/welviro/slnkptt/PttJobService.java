/*
 * Runs the push-to-talk engine as an Android service that a content-triggered job keeps alive. The
 * job fires when the PTT enable preference changes, starts the service if PTT is enabled and not
 * yet running, then schedules itself again. While running, a media session captures headset-hook
 * and play/pause keys, which handleNewKeyEvent turns into long-press and release broadcasts.
 * Call-button start intents reach handleCallButton, which sends talk and stop events to the
 * channel state machine through PttSmHandler. PttData channel callbacks drive the audio handler
 * thread, notifications and the remote UI callback, which the binder installs in a static field.
 * onCreate must run before any other entry point because it creates configHelper, packetReceiver
 * and the audio thread.
 */
package com.welviro.slnkptt;

import android.Manifest;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telecom.CallAudioState;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import com.cisco.ptt.R;
import com.welviro.slnkptt.activities.PTTActivity;
import com.welviro.slnkptt.audio.PttPacketReceiver;
import com.welviro.slnkptt.utils.PttConfigHelper;
import com.welviro.slnkptt.views.ToastMessage;

import app.ptt.service.ActivityRegistry;
import app.ptt.service.BinderRegistry;
import app.ptt.service.BluetoothButtonManager;
import app.ptt.service.PttEventListener;
import app.ptt.service.SystemPropertyReader;
import ptt.handlers.PttAudioHandler;
import receivers.KeyguardReturnReceiver;
import receivers.PttButtonReceiver;
import logging.Logger;

import java.lang.invoke.MethodHandles;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;

public class PttJobService extends JobService implements PttEventListener, PttData.ChannelListener {

    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * service. It only posts and cancels the 100 ms long-press runnable.
     */
    Handler handler;
    /**
     * A single shared instance, so that handler.removeCallbacks can cancel exactly the post that
     * is still pending.
     */
    Runnable buttonRunnable;

    /**
     * Resolves to the simple name of the enclosing class, and every log call in this class uses it
     * as its tag.
     */
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    static {
        // Loads the native library and initialises JNI once, when the class is loaded. If loading
        // fails, initJNI is skipped because it sits in the same try block, and the error is only
        // logged, so class loading continues.
        try {
            System.loadLibrary("ptt_network");
            PttData.initJNI("PTT");
        } catch (UnsatisfiedLinkError ignore) {

            Logger.debug("PTT", logTag, "loadLibrary", "Error: UnsatisfiedLinkError");
        }
    }

    /**
     * Set to this instance in onStartCommand and cleared in onDestroy.
     */
    public static PttJobService activeService;
    /**
     * Becomes true only when onStartCommand runs with PTT enabled, and false at the end of
     * onDestroy. onStartJob reads it to decide whether to start the service.
     */
    public static boolean serviceRunning = false;
    /**
     * Static, so it is shared by every instance of the service. It is set through the binder's
     * setCallback. Every helper that notifies the UI checks it for null and only logs when no
     * client is attached.
     */
    private static IPttServiceCallback callback = null;
    /**
     * Replaced on each call to startNativeSocketOperations with a messenger bound to the newest
     * state-machine thread.
     */
    public static Messenger messenger = null;
    private static HandlerThread smHandlerThread = null;
    /**
     * Set on a long press and cleared on key up. runDelayedTalk reads it from a worker thread
     * after its sleep to decide whether the key is still held.
     */
    private boolean pttKeyDown;
    private MediaPlayer player;

    private final boolean enabledFlag = false;

    /**
     * Static headset flags. Only the broadcast receivers and onCreate change them, and they decide
     * the audio route: Bluetooth first, then wired, then speaker.
     */
    private static boolean wiredHeadsetConnected = false;
    private static boolean bluetoothHeadsetConnected = false;
    /**
     * Counts short presses inside a 1000 ms window that starts at lastShortPressTime.
     * handleCallButton uses the pair to detect a double press.
     */
    private int shortPressCount = 0;
    private long lastShortPressTime = 0L;
    /**
     * Starts true, so the first active-sessions callback in which this app's session is on top
     * rebuilds the media session.
     */
    private boolean mediaSessionLost;
    /**
     * Set once in onCreate from the interface hardware address. It stays 0 when the address cannot
     * be read or parsed.
     */
    private long deviceMac = 0;
    /**
     * Gates transmission in handleLongKeyPress, is reported to the UI by setServiceState, and only
     * changes through setWifiUp and setWifiDown.
     */
    private boolean wifiUp = false;
    private BroadcastReceiver connectivityReceiver = null;
    private BroadcastReceiver bluetoothReceiver = null;
    private BroadcastReceiver keyguardReceiver = null;
    private BroadcastReceiver telecomReceiver = null;
    private BluetoothButtonManager buttonManager = null;
    private PttConfigHelper configHelper = null;
    private PttPacketReceiver packetReceiver = null;
    private PttAudioHandler audioHandler = null;
    private HandlerThread audioThread = null;
    private WifiManager.MulticastLock multicastLock = null;
    /**
     * Starts at -1 and is updated to the last value returned by the binder's getFocusChannel.
     */
    private int focusChannel = -1;
    private MediaSessionCompat mediaSession;
    private MediaSessionManager mediaSessionManager;
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;
    private PttButtonReceiver buttonReceiver = null;
    /**
     * Debounce and long-press state for handleNewKeyEvent. sendKeyReleaseBroadcast resets all
     * three fields together.
     */
    private boolean longPressPending;
    private KeyEvent lastKeyEvent;
    private long lastKeyTime;


    /**
     * Starts with no key held and no pending long press. The media session is marked as lost, so
     * the active-sessions listener can build it.
     */
    public PttJobService() {
        handler = new Handler();
        mediaSessionLost = true;
        pttKeyDown = false;
        lastKeyEvent = null;
        player = null;
        longPressPending = false;
        buttonRunnable = () -> sendLongPressBroadcast();
        lastKeyTime = 0;
    }

    /**
     * Create implementation of service as native binder.
     */
    private final IPttServiceInterface.Stub binder = new IPttServiceInterface.Stub() {

        // Returns the focus channel, or the configured default channel when the focus is 0, and
        // caches the result in focusChannel.
        @Override
        public int getFocusChannel() {
            int channel = getTxChannel();
            log("GetTxChannel returning: " + channel);

            if (channel != focusChannel) {
                focusChannel = channel;
            }

            return channel;
        }

        // Writes the new focus into PttData, then posts a state change for that index to the
        // attached callback.
        @Override
        public void setFocusChannel(int index) {
            log("Focus Channel set to: " + index);
            PttData.setFocusChannel(index);
            notifyFocusChannelChange(index);
        }

        // Marks the current transmit channel busy and tells the UI that its state changed.
        @Override
        public void ignoreCall() {
            ignoreFocusChannel();
        }

        // Returns the state-machine data for the channel as PttData provides it from
        // getChannelCopy.
        @Override
        public ChanSmData getChannelData(int index) {
            log("Getting state machine data for channel: " + index);
            return PttData.getChannelCopy(index);
        }

        @Override
        public List<PttTransmission> getHistory() {
            log("Returning call history");
            return PttData.getTransmissions();
        }

        // Stores the callback first, so that the service-state and history pushes that follow
        // reach the new client at once. A null callback detaches the UI, and both pushes then only
        // log.
        @Override
        public void setCallback(IPttServiceCallback cb) {
            log("Callback set to: " + ((cb == null) ? "null" : cb.toString()));
            storeCallback(cb);
            notifyServiceState(PttJobService.this);
            notifyHistoryChanged(PttJobService.this);
        }

        private void log(String msg) {
        }
    };

    /**
     * Sends the whole transmission list to the UI. A RemoteException is logged, and the history is
     * not retried.
     */
    private void updateHistory() {
        if (callback != null) {
            try {
                callback.historyStateChanged(PttData.getTransmissions());
            } catch (RemoteException ignore) {

                Logger.error("PTT", logTag, "updateHistory",  ignore.toString());
            }
        } else {

            Logger.debug("PTT", logTag, "updateHistory", "No callback - can't update history");
        }
    }

    /**
     * Runs the 1.3 s delayed talk on a new thread, so the sleep does not block the thread that
     * handled the key press.
     */
    private void startDelayedTalk() {
        new Thread(() -> runDelayedTalk()).start();
    }

    private static void storeCallback(IPttServiceCallback cb) {
        callback = cb;
    }

    /**
     * Called from syncWifiState each time Wi-Fi changes to connected, so every reconnect rebuilds
     * the state-machine thread and sends INIT again.
     */
    private void startNativeSocketOperations() {

        Logger.debug("PTT", logTag,"startNativeSocketOperations", "Create new Messenger as PttSmHandler" );

        // The thread behind the messenger being replaced is quit, so reconnects keep one thread.
        if (smHandlerThread != null) {
            smHandlerThread.quit();
        }
        smHandlerThread = new HandlerThread("PttSmThread");
        smHandlerThread.start();

        // getLooper waits until the new thread has prepared its looper, and it returns null only
        // if the thread is not alive.
        Looper smHandlerLooper = smHandlerThread.getLooper();

        if (smHandlerLooper != null) {
            // The messenger is created only if the looper exists; each call starts a new handler
            // thread in place of the last one and sends an INIT event.
            messenger = new Messenger(new PttSmHandler(smHandlerLooper));
            PttSmHandler.sendEvent(ChannelEventType.PTT_CHAN_EVENT_INIT, 0,
                    0,
                    "",
                    ChannelState.PTT_CHAN_STATE_NONE);
        }

    }

    /**
     * The ACTION_CALL_BUTTON extra holds a press-type label: a long press starts talk, a release
     * stops it, and a short press is counted for double-press detection. For example, a first
     * short press at 10000 ms resets the count, opens the activity and leaves the count at 1. A
     * second at 10400 ms makes the count 2 and is within 1000 ms, so the receiver is paused. A
     * second at 11500 ms would restart the window instead and open the activity again.
     */
    private void handleCallButton(Bundle extras) {

        if (KeyPressType.LONG_PRESS.getLabel().equals(extras.get(Intent.ACTION_CALL_BUTTON))) {
            handleLongKeyPress();

        } else if (KeyPressType.KEY_RELEASE.getLabel().equals(extras.get(Intent.ACTION_CALL_BUTTON))) {
            handleKeyUp();

        } else if (KeyPressType.SHORT_PRESS.getLabel().equals(extras.get(Intent.ACTION_CALL_BUTTON))) {

            long now = System.currentTimeMillis();
            if (now - lastShortPressTime > 1000) {
                shortPressCount = 0;
                lastShortPressTime = now;
            }

            shortPressCount++;
            if (shortPressCount == 2) {

                if (now - lastShortPressTime < 1000) {

                    handleDoubleShortPress();

                }
                // Both fields are reset after any second press, so a third quick press begins a
                // new sequence.
                shortPressCount = 0;
                lastShortPressTime = 0;

            } else {

                openPttActivity();

            }

        }

    }

    /**
     * NEW_TASK is needed because the activity is started from a service context rather than from
     * an activity.
     */
    private void openPttActivity() {

        Intent activityIntent = new Intent(this, PTTActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(activityIntent);
    }

    /**
     * Stops packet reception and starts it again through restartPacketReceiver after 10000 ms. The
     * new Handler uses the looper of the calling thread, so the restart runs on that thread.
     */
    private void handleDoubleShortPress() {

        if (packetReceiver != null) {
            packetReceiver.stop();


            Logger.info("PTT", logTag, "Stopped receiver since user has pressed two consecutive short press", "");

        }

        Handler mainHandler = new Handler();
        mainHandler.postDelayed(() -> {

            restartPacketReceiver();

        }, 10000);

    }

    /**
     * While the audio engine is in RX, the release is ignored and pttKeyDown keeps its value.
     * Otherwise the key is marked released, and the stop event and recorder stop go out only for a
     * channel that can transmit.
     */
    private void handleKeyUp() {

        if (PttStateManager.getEngineState() == AudioStreamState.RX) {
            Logger.verbose("PTT", logTag, "handleKeyUp", " Key pressed during PTT RX state");
            return;
        }

        pttKeyDown = false;

        int chan = getTxChannel();

        // The stop-talk event is sent only for channels that can transmit, matching the
        // condition that allowed talk in handleLongKeyPress.
        if (PttData.canChannelTransmit(chan)) {
            PttSmHandler.sendEvent(ChannelEventType.PTT_CHAN_EVENT_KEY_NONE, chan, getDeviceMacLong(), "", ChannelState.PTT_CHAN_STATE_NONE);
            sendPttRecorderEvent("event_ptt_recorder_stop_tx");
        }
    }

    /**
     * A focus channel of 0 means that no channel has focus, so the configured default channel is
     * used. For example, with focus 0 and default 2 the result is 2, and with focus 7 it is 7.
     */
    private int getTxChannel() {

        int index = PttData.getFocusChannel();
        if (index == 0) {
            index = configHelper.getDefaultChannel();
        }
        return index;
    }

    /**
     * Transmission needs Wi-Fi up and a channel that can transmit. A busy channel is cleared and
     * used when a UI callback is attached. Without one, the default channel is cleared and used
     * instead. The chosen channel then becomes the focus before talk is requested.
     */
    private void handleLongKeyPress() {

        int chan;

        pttKeyDown = true;

        if (wifiUp) {
            chan = getTxChannel();

            Logger.info("PTT", logTag, "handleLongKeyPress", "txChannel:" + PttData.canChannelTransmit(chan));

            // Transmit goes ahead only when the channel can transmit; otherwise the
            // "no can do" toast is shown.
            if (!PttData.canChannelTransmit(chan)) {

                showNoCanDoDialog(chan);

            } else {

                if (PttData.isChannelBusy(chan) ) {
                    if (hasCallback()) {

                        Logger.debug("PTT", logTag, "handleLongKeyPress", "The channel has been ignored and the UI is showing");
                        PttData.clearChannelBusy(chan);

                    } else {

                        Logger.debug("PTT", logTag, "handleLongKeyPress", "The channel has been ignored and the UI is not showing");
                        Logger.debug("PTT", logTag, "handleLongKeyPress", "Setting focus to default channel");
                        PttData.clearChannelBusy(configHelper.getDefaultChannel());
                        chan = configHelper.getDefaultChannel();
                    }
                }

                PttData.setFocusChannel(chan);
                // When the audio mode shows a call, ringing or communication, talk is deferred to
                // runDelayedTalk, which checks again that the focus and the key are unchanged. In
                // any other mode, KEY_TALK is sent at once.
                AudioManager audioManager = (AudioManager) PTT.getInstance().getSystemService(Context.AUDIO_SERVICE);
                int mode = audioManager.getMode();

                if ((mode == AudioManager.MODE_IN_CALL) || (mode == AudioManager.MODE_RINGTONE) || (mode == AudioManager.MODE_IN_COMMUNICATION)) {
                    startDelayedTalk();
                } else {
                    PttSmHandler.sendEvent(ChannelEventType.PTT_CHAN_EVENT_KEY_TALK, chan, getDeviceMacLong(), "", ChannelState.PTT_CHAN_STATE_NONE);
                }
            }
        } else {

            Logger.verbose("PTT", logTag, "handleLongKeyPress", "Can't send a PTT event when there is no wifi");
            showNoNetworkToast();
        }
    }

    /**
     * Returns the value computed in onCreate, which is 0 when the address could not be parsed.
     */
    private long getDeviceMacLong() {

        return deviceMac;

    }

    /**
     * Formats the channel number into the localized "no can do" text and shows it as a toast.
     */
    private void showNoCanDoDialog(int channel) {
        new ToastMessage(this).show(String.format(getString(R.string.no_can_do_chief), channel));
    }

    private boolean hasCallback() {

        return (callback != null);

    }

    /**
     * Shared by the binder's ignoreCall, the telecom PTT_DISCONNECT event and the notification
     * ignore action. It marks the transmit channel busy and notifies the UI for that index.
     */
    private void ignoreFocusChannel() {

        int chan = getTxChannel();

        Logger.debug("PTT", logTag, "ignoreFocusChannel", "Ignoring channel: " + chan);
        PttData.markChannelBusy(chan);
        postStateChange(chan);
    }

    /**
     * Registers two context receivers, one for Bluetooth headset connection changes and one for
     * connectivity and wired-headset plug changes. Both keep their state in the static flags and
     * change the route only on a real transition, so a repeated CONNECTED or plug broadcast does
     * nothing. onDestroy unregisters both.
     */
    private void registerConnectivityReceivers() {

        bluetoothReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)) {

                        case BluetoothProfile.STATE_CONNECTED:

                            Logger.info("PTT", getLogTag(), "registerConnectivityChange", "BluetoothHeadset-CONNECTED ");

                            // This guard makes duplicate CONNECTED broadcasts no-ops, and it also
                            // skips the route change when the flag was already set in onCreate.
                            if (!isBluetoothHeadsetConnected()) {

                                Logger.info("PTT", getLogTag(), "registerConnectivityChange", "Bluetooth Headset is connected");
                                setBluetoothHeadsetConnected(true);
                                setAudioRoute(AudioRoute.ROUTE_BLUETOOTH_HEADSET, CallAudioState.ROUTE_BLUETOOTH);
                            }
                            break;

                        case BluetoothProfile.STATE_DISCONNECTED:

                            Logger.info("PTT", getLogTag(), "registerConnectivityChange", "BluetoothHeadset-DISCONNECTED ");
                            if (isBluetoothHeadsetConnected()) {
                                setBluetoothHeadsetConnected(false);

                                // After Bluetooth drops, the route falls back to wired if a wired
                                // headset is plugged in, and otherwise to the speaker.
                                if (isWiredHeadsetConnected()) {

                                    Logger.info("PTT", getLogTag(), "registerConnectivityChange", "Bluetooth Headset is disconnected...switching to wired headset");
                                    setAudioRoute(AudioRoute.ROUTE_WIRED_HEADSET, CallAudioState.ROUTE_WIRED_HEADSET);

                                } else {

                                    Logger.info("PTT", getLogTag(), "registerConnectivityChange", "Bluetooth Headset is disconnected...switching to speakerphone");
                                    setAudioRoute(AudioRoute.ROUTE_SPEAKERPHONE, CallAudioState.ROUTE_SPEAKER);
                                }
                            }
                            break;
                        default:

                            Logger.warn("PTT", getLogTag(), "registerConnectivityChange", "Bluetooth Headset device state not valid: " + intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1));
                            break;
                    }
                }

                // Runs for every broadcast this receiver gets, including an unknown state, so the
                // UI always receives the current Wi-Fi state.
                notifyServiceState(PttJobService.this);
            }
        };

        connectivityReceiver = new BroadcastReceiver() {
            @Override

            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    // Any connectivity broadcast triggers a full check of the Wi-Fi state. Only a
                    // change between connected and disconnected has any effect.
                    onConnectivityChanged(PttJobService.this);

                } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {

                    // The headset-plug "state" extra is 0 for unplugged and 1 for plugged. A
                    // missing extra reads as -1 and falls through to the default branch.
                    switch (intent.getIntExtra("state", -1)) {
                        case 0:

                            if (isWiredHeadsetConnected()) {
                                setWiredHeadsetConnected(false);

                                if (isBluetoothHeadsetConnected()) {

                                    Logger.info("PTT", getLogTag(), "onReceive", "Wired Headset is unplugged however staying with bluetooth headset");
                                    // Bluetooth keeps priority, but the Bluetooth route is still
                                    // sent again, so the audio handler and the UI hear about the
                                    // plug change.
                                    setAudioRoute(AudioRoute.ROUTE_BLUETOOTH_HEADSET, CallAudioState.ROUTE_BLUETOOTH);

                                } else {

                                    Logger.info("PTT", getLogTag(), "onReceive", "Wired Headset is unplugged...switching to speakerphone");
                                    setAudioRoute(AudioRoute.ROUTE_SPEAKERPHONE, CallAudioState.ROUTE_SPEAKER);

                                }

                            }

                            break;

                        case 1:
                            if (!isWiredHeadsetConnected()) {
                                setWiredHeadsetConnected(true);

                                if (isBluetoothHeadsetConnected()) {

                                    Logger.info("PTT", getLogTag(), "onReceive", "Wired Headset is plugged in however staying with bluetooth headset");
                                    setAudioRoute(AudioRoute.ROUTE_BLUETOOTH_HEADSET, CallAudioState.ROUTE_BLUETOOTH);

                                } else {

                                    Logger.info("PTT", getLogTag(), "onReceive", "Wired Headset is plugged...switch to wired headset");
                                    setAudioRoute(AudioRoute.ROUTE_WIRED_HEADSET, CallAudioState.ROUTE_WIRED_HEADSET);

                                }
                            }
                            break;

                        default:


                            Logger.info("PTT", getLogTag(), "onReceive", "I have no idea what the wired headset state is");
                    }
                }

                notifyServiceState(PttJobService.this);

            }
        };

        // Both receivers listen for system broadcasts, so they are registered on the context
        // rather than with LocalBroadcastManager.
        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, bluetoothFilter);

        IntentFilter networkMonitorFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkMonitorFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(connectivityReceiver, networkMonitorFilter);
    }

    /**
     * Releases any earlier session before building a new one, so only one session from this
     * service exists at a time. The session claims media-button handling, reports itself as
     * playing with a play/pause action, and sends key events to handleNewKeyEvent. It ends by
     * playing a silent sound through requestMediaSessionFocus.
     */
    private void setupMediaSession(ComponentName mediaButtonName, Intent intent) {
        resetMediaSession();

        Intent keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        PendingIntent mediaButtonIntent;
        // FLAG_IMMUTABLE is used on Android R and later. Earlier versions get no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mediaButtonIntent = PendingIntent.getBroadcast(this, 0, keyIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            mediaButtonIntent = PendingIntent.getBroadcast(this, 0, keyIntent, 0);
        }

        mediaSession = new MediaSessionCompat(this, getString(R.string.app_name), mediaButtonName, mediaButtonIntent);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0)
                .build();

        mediaSession.setPlaybackState(state);

        mediaSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

                // Only intents that carry a KeyEvent, while PTT is enabled, reach
                // handleNewKeyEvent. The intent is still passed to the base implementation, and
                // its result is returned.
                if (mediaButtonEvent != null && mediaButtonEvent.getExtras() != null && mediaButtonEvent.hasExtra(Intent.EXTRA_KEY_EVENT)) {

                    KeyEvent keyEvent = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);

                    if (configHelper.isPttEnabled()) {

                        handleNewKeyEvent(keyEvent);

                    }

                }

                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });

        mediaSession.setActive(true);
        // Hands the start intent to the session, which dispatches its key event when the intent is
        // a media-button intent.
        MediaButtonReceiver.handleIntent(mediaSession, intent);

        if ((mediaSession.getController() != null) && (mediaSession.getController().getTransportControls() != null)) {
            mediaSession.getController().getTransportControls().play();
        }

        requestMediaSessionFocus();
    }

    /**
     * Takes the focus channel, sleeps 1300 ms, and sends KEY_TALK only if the focus is the same
     * and the key is still held. For example, focus 4 before and after the sleep with the key held
     * talks on 4. Focus 0 both times talks on the default channel. A release during the sleep
     * sends nothing. An interrupted sleep is logged, and the check runs early.
     */
    private void runDelayedTalk() {

        int focusChannelBeforeDelay = PttData.getFocusChannel();

        try {
            Thread.sleep(1300);
        } catch (Exception e) {

            Logger.error("PTT", logTag, "delayedTalkEvent", e.toString());
        }

        int focusChannelAfterDelay = PttData.getFocusChannel();

        if ((focusChannelBeforeDelay == focusChannelAfterDelay) && pttKeyDown) {
            int chan = focusChannelBeforeDelay;

            if (chan == 0) {
                chan = configHelper.getDefaultChannel();
            }

            PttSmHandler.sendEvent(ChannelEventType.PTT_CHAN_EVENT_KEY_TALK, chan, getDeviceMacLong(), "", ChannelState.PTT_CHAN_STATE_NONE);
        }
    }

    /**
     * Run on the delayed post from handleDoubleShortPress.
     */
    private void restartPacketReceiver() {

        if (packetReceiver != null) {

            packetReceiver.start();

            Logger.info("PTT", logTag, "Started receiver again after 10ms", "");

        }

    }

    /**
     * Looks at the last controller in the list. If another package owns it, other than this app or
     * the telecom server, the session is marked as lost. Otherwise, including when the controller
     * or its package name is null, a session marked as lost is built again. An empty list changes
     * nothing.
     */
    private void onActiveSessionsChanged(ComponentName name, Intent intent, List<MediaController> controllers) {

        if (controllers.size() > 0) {
            MediaController activeController = controllers.get(controllers.size() - 1);

            if (activeController != null
                    && activeController.getPackageName() != null
                    && !activeController.getPackageName().equalsIgnoreCase(getPackageName())
                    && !activeController.getPackageName().equalsIgnoreCase("com.android.server.telecom")) {

                mediaSessionLost = true;

                Logger.info("PTT", logTag, "setMediaSession", "lost media session");


            } else {

                if (mediaSessionLost) {
                    mediaSessionLost = false;
                    // Rebuilds with the component and intent captured when the listener was
                    // registered, not with the latest start intent.
                    setupMediaSession(name, intent);
                }
            }
        }

    }

    /**
     * Plays the default notification sound at zero volume, so this app becomes the most recent
     * audio player. MediaPlayer.create returns null when the sound cannot be prepared, and then
     * nothing plays. On completion the player is released.
     */
    private void requestMediaSessionFocus() {

        Logger.info("PTT", logTag, "playSoundToRequestMediaSessionFocus", "requesting media session focus");

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        player = MediaPlayer.create(getApplicationContext(), soundUri);

        if (player != null) {

            player.setOnCompletionListener((mp) -> onPlaybackComplete(mp));

            player.setVolume(0, 0);
            player.start();
        }
    }

    private void onPlaybackComplete(MediaPlayer mp) {
        releaseAudioPlayer();
    }

    /**
     * Static so that the static helpers can call it. It tells the UI which channel index changed
     * and logs a RemoteException instead of passing it on.
     */
    private static void postStateChange(int index) {
        if (callback != null) {
            try {
                callback.channelStateChanged(index);
            } catch (RemoteException re) {

                Logger.error("PTT", logTag, "postStateChange", "Handled exception: " + re.toString());
            }
        } else {

            Logger.debug("PTT", logTag, "postStateChange", "No callback - can't post state changed");
        }
    }

    /**
     * Public read of the static wired-headset flag for code outside this service.
     */
    public static boolean isWiredHeadsetPlugged() {
        return wiredHeadsetConnected;
    }

    /**
     * Deactivates the session, clears its flags and callback before releasing it, then stops and
     * releases any silent player left from requestMediaSessionFocus.
     */
    private void resetMediaSession() {

        Logger.info("PTT", logTag, "resetMediaSession", "");


        if (mediaSession != null) {

            mediaSession.setActive(false);
            mediaSession.setFlags(0);
            mediaSession.setCallback(null);
            mediaSession.release();
            mediaSession = null;
        }

        releaseAudioPlayer();
    }

    /**
     * Schedules a job that fires on any change under the content URI of the enable-PTT preference
     * or its descendants, at most 500 ms after the change. A content-triggered job fires once per
     * schedule, so onStartJob calls this again. Scheduling with the same job ID replaces the
     * pending job.
     */
    public static void scheduleJob() {

        Logger.info("PTT", logTag, "scheduleJob", "");

        JobScheduler jobScheduler = (JobScheduler) PTT.getInstance().getSystemService(JOB_SCHEDULER_SERVICE);

        JobInfo.Builder builder = new JobInfo.Builder(
                1119891679,
                new ComponentName(PTT.getInstance().getApplicationContext(), PttJobService.class));

        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(Uri.parse("content://" +
                PTT.getInstance().getPackageName() +
                "/boolean/preferences/" +
                PTT.getInstance().getResources().getString(R.string.enable_ptt)),
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));

        builder.setTriggerContentMaxDelay(500);
        jobScheduler.schedule(builder.build());
    }

    /**
     * Sends a local broadcast that carries the recorder event type, such as stop_tx, stop or kill.
     */
    private void sendPttRecorderEvent(String eventType) {

        Intent eventIntent = new Intent("action_ptt_recorder_events");
        eventIntent.putExtra("event_ptt_recorder_type", eventType);

        LocalBroadcastManager.getInstance(this).sendBroadcast(eventIntent);

    }

    /**
     * Announces through a local broadcast that the service finished handling a start command with
     * PTT enabled.
     */
    private void sendStartServiceBroadcast() {

        Logger.info("PTT", logTag, "sendStartServiceBroadcast", "");

        Intent intent = new Intent();
        intent.setAction("action_ptt_service_started");
        LocalBroadcastManager.getInstance(PttJobService.this).sendBroadcast(intent);

    }

    /**
     * Posts the new route to the audio thread when it exists, sets the application-level route,
     * and sends a local AUDIO_CHANGE broadcast, so the UI updates.
     */
    private void setAudioRoute(AudioRoute newAudioRoute, int sdkAudioRoute) {

        if (audioHandler != null) {
            audioHandler.postSetAudioRoute(newAudioRoute);
        }

        PTT.getInstance().setAudioRoute(sdkAudioRoute);

        Logger.info("PTT", logTag, "setAudioRoute", null);
        LocalBroadcastManager.getInstance(PttJobService.this).sendBroadcast(new Intent("com.cisco.ptt.intent.action.AUDIO_CHANGE"));


    }

    /**
     * The listener is added at most once per service instance, and its lambda captures the
     * component and this first intent, which later rebuilds in onActiveSessionsChanged reuse. The
     * session itself is built only when none exists.
     */
    private void initMediaSession(Intent intent) {

        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());

        // Watching other apps' sessions needs MEDIA_CONTENT_CONTROL; without it only the initial
        // session is set up. The listener is added once per service and removed in onDestroy.
        if (sessionsListener == null && checkSelfPermission(Manifest.permission.MEDIA_CONTENT_CONTROL) == PackageManager.PERMISSION_GRANTED) {
            mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            sessionsListener = (controllers) -> onActiveSessionsChanged(mediaButtonReceiver, intent, controllers);
            mediaSessionManager.addOnActiveSessionsChangedListener(sessionsListener, mediaButtonReceiver);
        }

        if (mediaSession == null) {
            setupMediaSession(mediaButtonReceiver, intent);
        }
    }

    /**
     * Sends wifiUp to the UI as the service state.
     */
    private void setServiceState() {

        if (callback != null) {
            try {
                callback.setServiceState(wifiUp);
            } catch (RemoteException ignored) {

                Logger.error("PTT", logTag, "setServiceState", ignored.toString());

            }
        } else {


            Logger.debug("PTT", logTag, "setServiceState", "No callback - can't update service state");

        }
    }

    /**
     * Starts packet reception along with the flag. setWifiDown stops it, so the receiver follows
     * the Wi-Fi state.
     */
    private void setWifiUp() {

        Logger.debug("PTT", logTag, "setWifiUp", "Wifi is up");
        wifiUp = true;

        if (packetReceiver != null) {

            Logger.debug("PTT", logTag, "setWifiUp", ":::::startPacketReceiver");
            packetReceiver.start();

        }
    }

    private void setWifiDown() {

        Logger.debug("PTT", logTag, "setWifiDown", "Wifi is down");
        wifiUp = false;

        if (packetReceiver != null) {

            packetReceiver.stop();

        }
    }

    /**
     * Used when a start command arrives with PTT disabled. It tells the UI through
     * onInvalidLicense, releases the multicast lock, and asks the service to stop. onDestroy then
     * does the rest of the teardown, and its null check skips the lock that is already gone.
     */
    private void stopEverything() {

        if (callback != null) {
            try {
                callback.onInvalidLicense();
            } catch (RemoteException ignore) {

                Logger.error("PTT", logTag, "stopEverything", ignore.toString());
            }
        }

        if (multicastLock != null) {

            Logger.info("PTT", logTag, "stopEverything", "pttMulticastLock released");
            multicastLock.release();
            multicastLock = null;
        }

        stopSelf();
    }

    /**
     * Stops the player only while it plays, then resets it. release runs in finally, so it happens
     * even when stop or reset throws.
     */
    private void releaseAudioPlayer() {

        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.reset();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                player.release();
            }
        }

    }

    // Reads the hardware address of wlan0, falling back to the system property
    private String getWifiMacAddress() {

        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            if (networkInterfaces != null) {
                // Only the interface named wlan0 is used. If it has no hardware address, the loop
                // goes on and ends with the property fallback.
                for (NetworkInterface networkInterface : Collections.list(networkInterfaces)) {

                    if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }

                    byte[] hardwareAddress = networkInterface.getHardwareAddress();

                    if (hardwareAddress != null) {
                        StringBuilder builder = new StringBuilder();

                        for (byte value : hardwareAddress) {
                            // Each byte becomes two uppercase hex digits and a colon, with
                            // negative bytes printed unsigned. For example, bytes 0x0A and 0xFF
                            // give "0A:FF:", and the trailing colon is removed next. An empty
                            // address gives an empty string, which normalizes to null and parses
                            // to 0.
                            builder.append(String.format("%02X:", value));
                        }

                        if (builder.length() > 0) {
                            builder.deleteCharAt(builder.length() - 1);
                        }

                        return builder.toString();
                    }
                }
            }
        } catch (Exception ignore) {
            // swallow
        }

        // Used when enumeration throws or no usable wlan0 address is found. It returns the
        // system-property address with its colons.
        return getDeviceMac(false);
    }

    /**
     * Parses the hex digits into a long. For example, "0AFF" gives 2815. A six-byte address uses
     * 48 bits and fits. Null or non-hex input is swallowed and gives 0.
     */
    private long parseMacHex(String normalizedMacHex) {
        long result = 0;

        try {
            result = Long.parseLong(normalizedMacHex, 16);
        } catch (Exception ignore) {
            // swallow
        }

        return result;
    }

    /**
     * Removes every colon. For example, "0A:FF" becomes "0AFF". An empty input returns null, which
     * parseMacHex then turns into 0.
     */
    private String normalizeMac(String macAddress) {
        String rc = null;

        if (!macAddress.isEmpty()) {
            rc = macAddress.replace(":", "");
        }

        return rc;
    }

    /**
     * Sync the local wifi state with the state of the system's wifi network.
     */

    private void syncWifiState() {

        // Uses the first network whose capabilities include Wi-Fi transport. If there is none,
        // wifiUp stays as it is.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();
        NetworkInfo networkInfoWifi = null;

        for (Network network : networks) {

            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

            if ((networkCapabilities != null) && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                networkInfoWifi = connectivityManager.getNetworkInfo(network);
                break;
            }
        }

        if (networkInfoWifi != null) {

            Logger.info("PTT", logTag, "syncState", "mHasWifi, networkInfoWifi.isConnected() : " + wifiUp + ", " + networkInfoWifi.isConnected());
            // Acts only on a transition. A change to connected starts the receiver and rebuilds
            // the native socket thread. A change to disconnected stops the receiver. A connected
            // state seen again does not restart anything.
            if ((networkInfoWifi.isConnected()) && (!wifiUp)) {

                setWifiUp();
                startNativeSocketOperations();
            }

            else if ((!networkInfoWifi.isConnected()) && (wifiUp)) {
                setWifiDown();
            }
        }

    }

    /**
     * Shown when a long press arrives while wifiUp is false.
     */
    private void showNoNetworkToast() {
        Toast.makeText(getApplicationContext(), getString(R.string.sorry_no_network), Toast.LENGTH_LONG).show();
    }

    /**
     * Runs 100 ms after an accepted key DOWN, unless a release or an UP cancels it first. It
     * broadcasts the long-press label locally on the PTT button action.
     */
    private void sendLongPressBroadcast() {
        Intent intent = new Intent("com.welviro.slnkptt.PTT_BUTTON");
        intent.putExtra(Intent.EXTRA_TEXT, KeyPressType.LONG_PRESS.getLabel());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Clears all debounce state, so the next key event is treated as the first one, and then
     * broadcasts the release label.
     */
    public void sendKeyReleaseBroadcast() {
        lastKeyEvent = null;
        longPressPending = false;
        lastKeyTime = 0;

        Intent intent = new Intent("com.welviro.slnkptt.PTT_BUTTON");
        intent.putExtra(Intent.EXTRA_TEXT, KeyPressType.KEY_RELEASE.getLabel());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }


    /**
     * Static accessors for the headset flags. The receivers use them to detect transitions.
     */
    private static boolean isBluetoothHeadsetConnected() {
        return bluetoothHeadsetConnected;
    }

    private static boolean isWiredHeadsetConnected() {
        return wiredHeadsetConnected;
    }

    private static void setBluetoothHeadsetConnected(boolean connected) {
        bluetoothHeadsetConnected = connected;
    }

    private static void setWiredHeadsetConnected(boolean connected) {
        wiredHeadsetConnected = connected;
    }

    private static String getLogTag() {
        return logTag;
    }

    /**
     * A focus change is reported to the UI as a state change for the new index.
     */
    private static void notifyFocusChannelChange(int index) {
        postStateChange(index);
    }

    private static void notifyHistoryChanged(PttJobService pttJobService) {
        pttJobService.updateHistory();
    }

    /**
     * Static wrappers that take the instance explicitly, so that the anonymous receivers and the
     * binder can reach instance methods.
     */
    private static void onConnectivityChanged(PttJobService pttJobService) {
        pttJobService.syncWifiState();
    }

    private static void notifyServiceState(PttJobService pttJobService) {
        pttJobService.setServiceState();
    }

    /**
     * Tells the UI whether a received call is active. A RemoteException is logged, and the update
     * is not retried.
     */
    private void updateActiveCallState(boolean state) {
        if (callback != null) {
            try {
                callback.updateActiveCallState(state);
            } catch (RemoteException ignore) {

                Logger.error("PTT", logTag, "updateActiveCallState", ignore.toString());
            }
        } else {

            Logger.debug("PTT", logTag, "updateActiveCallState", "No callback - can't update state");
        }
    }

    /**
     * Reads the vendor Wi-Fi address property, falls back to a fixed all-zero address when the
     * property is empty, and uppercases the result. With trim, the colons are removed, for example
     * "0a:ff" becomes "0AFF".
     */
    public String getDeviceMac(boolean trim) {

        String rc = SystemPropertyReader.getSystemProperty("ro.vendor.slnk.wifimac");

        if (rc.isEmpty()) {
            rc = "00:00:00:00:00:00";
        }

        rc = rc.toUpperCase();

        if (trim) {
            rc = rc.replace(":", "");
        }

        Logger.info("PTT", logTag, "getDeviceMac", "MAC   :" + rc);

        return rc;
    }

    /** A dropped UP still withdraws the pending long press, so a tap within 100 ms sends nothing. */
    private void withdrawLongPressOnUp(KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            handler.removeCallbacks(buttonRunnable);
            lastKeyEvent = null;
            longPressPending = false;
        }
    }

    /**
     * Handles only headset-hook and play/pause keys. The first event is stored, a repeat of the
     * stored action is dropped, and an opposite action outside the debounce window replaces it. An
     * accepted UP, or any accepted event while a long press is pending, cancels the runnable and
     * sends a release. An accepted DOWN schedules the long press. Example: DOWN at 5000 ms posts
     * the runnable, which fires at 5100 ms; UP at 5800 ms then sends the release and clears the
     * state.
     */
    public void handleNewKeyEvent(KeyEvent keyEvent) {

        Logger.info("PTT", logTag, "handleNewKeyEvent", keyEvent.toString());

        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {

            // Headset-hook events are debounced on event time, so the wall-clock mark is cleared
            // and does not carry into the play/pause branch.
            lastKeyTime = 0;

            if (lastKeyEvent == null) {
                lastKeyEvent = keyEvent;

            } else {

                if (keyEvent.getAction() == lastKeyEvent.getAction()) {
                    return;
                }

                // Debounce on the events' own timestamps: an opposite action within 100 ms of the
                // last accepted event is treated as bounce and ignored. For example, DOWN at 5000
                // ms and UP at 5060 ms drops the UP, while UP at 5150 ms is accepted. A dropped UP
                // still withdraws the pending long press, so a tap that short sends nothing.
                if ((keyEvent.getEventTime() - lastKeyEvent.getEventTime()) > 100) {
                    lastKeyEvent = keyEvent;
                } else {
                    withdrawLongPressOnUp(keyEvent);
                    return;
                }
            }

            if ((lastKeyEvent.getAction() == KeyEvent.ACTION_UP) || longPressPending) {
                handler.removeCallbacks(buttonRunnable);
                sendKeyReleaseBroadcast();
            } else if (lastKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                handler.removeCallbacks(buttonRunnable);
                // The delay is 100 ms, so a DOWN that is not released or debounced within that
                // time counts as a long press.
                handler.postDelayed(buttonRunnable, 100);
                longPressPending = true;
            }
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {

            if (lastKeyEvent == null) {

                lastKeyEvent = keyEvent;
                // Play/pause debouncing starts its wall-clock window from this first event.
                lastKeyTime = System.currentTimeMillis();

            } else {

                if (keyEvent.getAction() == lastKeyEvent.getAction()) {
                    return;
                }

                // Media play/pause events are debounced on wall-clock time taken here, not on the
                // event time, using the same 100 ms window; a dropped UP withdraws the long press
                // as above.
                if ((System.currentTimeMillis() - lastKeyTime) > 100) {
                    lastKeyEvent = keyEvent;
                    lastKeyTime = System.currentTimeMillis();

                } else {

                    withdrawLongPressOnUp(keyEvent);
                    return;

                }
            }

            if ((lastKeyEvent.getAction() == KeyEvent.ACTION_UP) || longPressPending) {
                handler.removeCallbacks(buttonRunnable);
                sendKeyReleaseBroadcast();
            } else if (lastKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                handler.removeCallbacks(buttonRunnable);
                handler.postDelayed(buttonRunnable, 100);
                longPressPending = true;
            }
        }
    }

    @Override
    public void onCreate() {

        Logger.info("PTT",logTag, "onCreate","PttService is being created (onCreate)");
        Logger.verbose("PTT",logTag, "onCreate", "Android version: " + Build.DISPLAY);

        // The build date is logged in GMT, so the log shows the same time whatever the device time
        // zone is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        Logger.verbose("PTT",logTag, "onCreate", "Build version: " + "25.0.88575-oem" + ", built on: " + sdf.format(BuildInfo.BUILD_DATE) + " GMT");

        Logger.verbose("PTT",logTag, "onCreate", "SipServiceContract version=2.50");

        // configHelper and packetReceiver are created before any use. onStartCommand, onStartJob
        // and the listeners rely on configHelper being set.
        configHelper = PttConfigHelper.getInstance();

        packetReceiver = new PttPacketReceiver();

        // Allows disk and network access on the calling thread. The interface enumeration below
        // runs on this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Initialize the deviceMac from the wifi interface address
        deviceMac = parseMacHex(normalizeMac(getWifiMacAddress()));

        Logger.debug("PTT",logTag, "onCreate","PTT thinks the device MAC is: " + Long.toHexString(deviceMac));

        // The channel data needs the config and the MAC, so the MAC must be parsed before this
        // call.
        PttData.initData(configHelper, deviceMac);

        // The codec setting picks μ-law when it equals the g711mu string and the other codec
        // otherwise. The same 20 is passed wherever a codec is set.
        PttData.setTransmitCodec(configHelper.getCodec().equals(getString(R.string.g711mu))
                ? AudioCodec.CODEC_ULAW
                : AudioCodec.CODEC_726QI, 20);
        PttData.setRemoteId(configHelper.getMulticastAddress());
        // The service is registered under the same "PTT_SERVICE" key with both registries, and
        // onDestroy removes both.
        ActivityRegistry.getInstance().registerObserver("PTT_SERVICE", this);
        PttData.addListener("PTT_SERVICE", this);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without the Bluetooth connect permission, onCreate returns here. The receivers, the
        // audio thread, the multicast lock and super.onCreate are then skipped, and onDestroy's
        // null checks skip them too. With no adapter, the check is skipped and setup continues.
        if (bluetoothAdapter != null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            } else {
                if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothHeadset.STATE_CONNECTED) {
                    bluetoothHeadsetConnected = true;
                } else {
                    bluetoothHeadsetConnected = false;
                }
            }
        }

        registerConnectivityReceivers();
        buttonManager = new BluetoothButtonManager();

        // Audio work runs on its own HandlerThread through PttAudioHandler. If the looper is null,
        // audioHandler stays null, and every audio post below is skipped.
        if (audioHandler == null) {

            audioThread = new HandlerThread("AudioPlayerHandlerThread");
            audioThread.start();
            Looper audioLooper = audioThread.getLooper();

            if (audioLooper != null) {
                audioHandler = new PttAudioHandler(audioLooper);
            }
        }

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // A multicast lock lets the Wi-Fi interface deliver multicast packets to this app while it
        // is held.
        multicastLock = wifiManager.createMulticastLock("SlnkPTT");
        // The lock is not reference-counted, so the single release in stopEverything or onDestroy
        // frees it no matter how often acquire was called.
        multicastLock.setReferenceCounted(false);
        multicastLock.acquire();

        Logger.info("PTT",logTag, "onCreate", "pttMulticastLock acquired");

        // Reacts to local telecom events. PTT_DISCONNECT ignores the focus channel unless its
        // channel-state extra is false, and the extra defaults to true. PTT_ANSWERED restarts RX
        // playback on the audio thread. Other events are ignored.
        telecomReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean ignoreChannel = true;

                String event = intent.getStringExtra("cisco.intent.extra.EVENT");

                Logger.info("PTT", getLogTag(), "rcvrTelecomToPttAction", "extra:" + event);

                switch (event) {

                    case "PTT_DISCONNECT":
                        ignoreChannel = intent.getBooleanExtra("cisco.intent.extra.EVENT_CHANNEL_STATE", true);

                        Logger.info("PTT", getLogTag(), "rcvrTelecomToPttAction", "PTT_DISCONNECT");

                        if (ignoreChannel) {

                            ignoreFocusChannel();
                            Logger.info("PTT", getLogTag(), "rcvrTelecomToPttAction", "PTT_DISCONNECT ignoreChannel True");

                        } else {

                            Logger.info("PTT", getLogTag(), "rcvrTelecomToPttAction", "PTT_DISCONNECT do not ignoreChannel");
                        }

                        break;

                    case "PTT_ANSWERED":

                        Logger.info("PTT", getLogTag(), "rcvrTelecomToPttAction", "PTT_ANSWERED");

                        if (audioHandler != null) {
                            audioHandler.postRxPlay();
                        }

                        break;

                    default:
                        break;

                }
            }
        };

        IntentFilter telcoToPttFilter = new IntentFilter("cisco.intent.action.TELECOM_TO_PTT");
        LocalBroadcastManager.getInstance(PttJobService.this).registerReceiver(telecomReceiver, telcoToPttFilter);

        keyguardReceiver = new KeyguardReturnReceiver();
        IntentFilter keyguardReturnFilter = new IntentFilter("welviro.intent.action.KeyguardReturnToCall");
        registerReceiver(keyguardReceiver, keyguardReturnFilter);

        buttonReceiver = new PttButtonReceiver();
        IntentFilter buttonPttFilter = new IntentFilter();
        buttonPttFilter.addAction("com.apollo.intent.action.PTT_BUTTON");
        // Only senders that hold the given permission can deliver the PTT button action to this
        // receiver.
        registerReceiver(buttonReceiver, buttonPttFilter, "cisco.permission.PTT_UPDATE", null);

        // super.onCreate runs last, so it is skipped when the permission check returns early.
        super.onCreate();
    }

    /**
     * Points the remote ID at the new address, stops audio and the recorder, then restarts packet
     * reception, so the receiver uses the new group.
     */
    @Override
    public void onMulticastAddressChanged() {
        PttData.setRemoteId(configHelper.getMulticastAddress());
        if (audioHandler != null) {
            audioHandler.postStopAudio();
        }

        sendPttRecorderEvent("event_ptt_recorder_stop");

        if (packetReceiver != null) {
            packetReceiver.restart();
        }
    }

    /**
     * Tears down in dependency order: the session listener and session, then the receivers and
     * lock, then the audio finalize and wait, then the channel data and the audio thread, and
     * finally the registries. activeService is cleared first.
     */
    @Override
    public void onDestroy() {

        Logger.info("PTT", logTag, "onDestroy", "start onDestroy");

        activeService = null;
        if (sessionsListener != null) {
            // The listener was added only when the permission was granted, so mediaSessionManager
            // is non-null whenever the listener is.
            mediaSessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
            sessionsListener = null;
        }
        mediaSessionManager = null;

        resetMediaSession();

        if (connectivityReceiver != null) {
            this.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        if (bluetoothReceiver != null) {
            this.unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }

        if (buttonManager != null) {
            buttonManager.close();
            buttonManager = null;
        }

        if (buttonReceiver != null) {
            unregisterReceiver(buttonReceiver);
            buttonReceiver = null;
        }

        if (keyguardReceiver != null) {
            unregisterReceiver(keyguardReceiver);
            keyguardReceiver = null;
        }

        if (telecomReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(telecomReceiver);
            telecomReceiver = null;
        }

        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }

        // Posts the finalize request that the wait loop below depends on.
        if (audioHandler != null) {
            audioHandler.postFinalizeAudio();
        }

        sendPttRecorderEvent("event_ptt_recorder_kill");

        // With an audio handler, busy-waits on the calling thread until the audio engine reports
        // FINALIZED; nothing here bounds the wait, so it only ends if the audio thread processes
        // the finalize request posted above and that thread is still running. It therefore must
        // come before audioThread.quit() below. Without one (onCreate returned early) nothing was
        // posted to wait for.
        while (audioHandler != null && PttStateManager.getEngineState() != AudioStreamState.FINALIZED) {
        }

        // Stops the packet receiver before the channel data is destroyed.
        setWifiDown();
        PttData.destroyData();

        if (audioThread != null) {
            audioThread.quit();
        }

        BinderRegistry.getInstance().clearBinders();
        ActivityRegistry.getInstance().unregisterObserver("PTT_SERVICE");
        PttData.removeListener("PTT_SERVICE");

        serviceRunning = false;

        super.onDestroy();

        Logger.info("PTT",logTag, "onDestroy","PttService has been destroyed (end onDestroy)");

    }

    /**
     * A CONFIRMED_SIP_CALL start returns sticky before the enabled check, so nothing else is set
     * up. With PTT enabled, the media session is set up and the intent is routed by its extras or
     * action. Any other action may register the binder under bindServiceTag. Every enabled path
     * marks the API as running and broadcasts the start. When PTT is disabled, the service stops
     * and is not sticky.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Tracking background activity
        activeService = this;

        Logger.info("PTT",logTag, "onStartCommand","PttJobService has started (onStart) " + ((intent == null) ? "intent is null" : intent.toString()));

        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.cisco.ptt.CONFIRMED_SIP_CALL")){

                Logger.info("PTT",logTag, "onStartCommand","CONFIRMED_SIP_CALL ");
                return START_STICKY;
            }
        }

        if (configHelper.isPttEnabled()) {

            serviceRunning = true;
            // Initialize local handling of PTT calls.
            initMediaSession(intent);
            Bundle extras = null;

            if (intent != null) {
                extras = intent.getExtras();
            }

            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();

                if (extras != null && extras.containsKey(Intent.ACTION_CALL_BUTTON)) {

                    // remove the component, so we know it's external from now on..
                    intent.setComponent(null);
                    // The call-button intent goes on to a fixed external package as a broadcast
                    // limited to the given permission, and only then is the press handled here.
                    intent.setPackage("com.cisco.phone");
                    sendBroadcastAsUser(intent, Process.myUserHandle(), "cisco.permission.PTT_UPDATE");
                    handleCallButton(extras);

                }
                // otherwise, it's likely from the notification bar or a system dialog
                else if (action.equals("PTT_IGNORE_EXTRA")) {

                    Logger.info("PTT",logTag, "onStartCommand","Notification ignore button pressed!");
                    ignoreFocusChannel();

                    // need to collapse the notifications
                    Intent intentNotification = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentNotification);

                } else if (action.equals("PTT_HOLD_CALL_EXTRA")) {

                    Logger.info("PTT",logTag, "onStartCommand","Notification hold button pressed!!");

                    // need to collapse the notifications for this as well
                    Intent intentNotification = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentNotification);

                    openPttActivity();

                } else if (action.equals("com.cisco.ptt.CONFIRMED_SIP_CALL")) {

                    Logger.info("PTT",logTag, "onStartCommand", "NEW_SIP_CALL");

                } else if (action.equals("com.cisco.ptt.SIP_ABANDONED_FOCUS")) {

                    // leave focus as is

                } else {

                    // A non-empty bindServiceTag registers this service's binder, so clients look
                    // it up through BinderRegistry under that tag.
                    String bindTag = intent.getStringExtra("bindServiceTag");

                    Logger.info("PTT",logTag, "onStartCommand","bindServiceTag : " + bindTag);

                    if (!TextUtils.isEmpty(bindTag)) {
                        BinderRegistry.getInstance().addBinder(bindTag, binder);
                    }

                    super.onStartCommand(intent, flags, startId);

                }

            } else {

                super.onStartCommand(intent, flags, startId);
            }

            configHelper.setPttApiRunning(true);
            sendStartServiceBroadcast();

            return START_STICKY;

        } else {

            Logger.verbose("PTT", logTag, "onStartCommand", "PTT is not enabled, mark as not sticky");

            stopEverything();

            return START_NOT_STICKY;
        }
    }

    /**
     * The job starts the service only when it is not running and PTT is enabled. It always
     * schedules itself again, because a content-triggered job fires once. The work is done here,
     * so the job is finished at once and false is returned.
     */
    @Override
    public boolean onStartJob(JobParameters params) {

        Logger.info("PTT",logTag, "onStartJob","");

        if (!serviceRunning && (configHelper.isPttEnabled())) {
            startService(new Intent(this, PttJobService.class));
        }

        scheduleJob();
        jobFinished(params, false);

        return false;
    }

    /**
     * Returns false, so the system does not retry a stopped job. The content trigger scheduled in
     * onStartJob covers the next change.
     */
    @Override
    public boolean onStopJob(JobParameters params) {

        Logger.info("PTT",logTag, "onStopJob","");
        return false;
    }


    @Override
    public void onChannelIgnored(int channelIndex) {

    }

    /**
     * A channel still in WAITING stays busy. For any other state the busy mark is cleared, RX
     * audio is created and started on the current route, and the notification is refreshed.
     */
    @Override
    public void onChannelIgnoredResume(int channelIndex) {
        Logger.info("PTT",logTag, "channelIgnoredResume", "Channel State=" + PttData.getChannelState(channelIndex));

        if (PttData.getChannelState(channelIndex) != ChannelState.PTT_CHAN_STATE_WAITING) {
            PttData.clearChannelBusy(channelIndex);

            AudioRoute audioRoute = PttData.getAudioRoute();
            AudioCodec audioCodec = configHelper.getCodec().equals(getString(R.string.g711mu)) ? AudioCodec.CODEC_ULAW : AudioCodec.CODEC_726QI;

            Logger.info("PTT",logTag, "channelIgnoredResume", "mHasWiredHeadset=" + wiredHeadsetConnected + " mHasBluetoothHeadset=" + bluetoothHeadsetConnected);

            if (audioHandler != null) {
                audioHandler.postCreateAudio(audioCodec, 20, audioRoute);
                audioHandler.postStartRxAudio(audioRoute);
            }

            PTT.getInstance().getNotificationHelper().sendNotificationUpdate(PttData.getChannelCopy(channelIndex));
        }
    }

    /**
     * Tears down the current audio, plays the wait-start tone with the ignored flag set, and
     * refreshes the channel's notification.
     */
    @Override
    public void onFocusChannelIgnored(int channel) {

        if (audioHandler != null) {
            audioHandler.postFinalizeAudio();
            audioHandler.postPlayWaitStartTone(true);
        }

        PTT.getInstance().getNotificationHelper().sendNotificationUpdate(PttData.getChannelCopy(channel));

    }

    /**
     * The focus state and busy flags are read before the UI is notified. Only RECEIVE can move the
     * focus.
     */
    @Override
    public void onChannelStateChanged(int channelIndex, ChannelState state) {

        int focusIndex = PttData.getFocusChannel();
        ChannelState focusState = PttData.getChannelState(focusIndex);
        boolean chanHeardByUser = PttData.isChannelSubscribed(channelIndex);
        boolean isChannelIgnored = PttData.isChannelBusy(channelIndex);
        boolean dndTotalSilence = PttConfigHelper.isDndTotalSilence();

        Logger.info("PTT", logTag, "normalChannelStateChanged", "isDndTotalSilence: " + dndTotalSilence);

        boolean focusChannelIgnored = focusIndex != 0 && PttData.isChannelBusy(focusIndex);

        postStateChange(channelIndex);

        switch (state) {

            case PTT_CHAN_STATE_RECEIVE:

                // Take the focus when there is no busy focus channel or it has been ignored
                if (chanHeardByUser && !isChannelIgnored && !dndTotalSilence
                        && (focusIndex == 0
                        || focusState == ChannelState.PTT_CHAN_STATE_IDLE
                        || focusState == ChannelState.PTT_CHAN_STATE_NONE
                        || focusChannelIgnored)) {
                    PttData.setFocusChannel(channelIndex);
                }

                break;

            default:
                break;
        }

    }

    /**
     * For a real channel, the notification is refreshed and the busy mark cleared. The UI gets a
     * state change for the index, including 0. Audio and the active-call state then follow the
     * channel state.
     */
    @Override
    public void onFocusChannelChanged(int index, ChannelState state) {

        Logger.debug("PTT",logTag, "focusChannelChange", "Focus channel was changed to: " + index);

        AudioRoute audioRoute = PttData.getAudioRoute();
        AudioCodec audioCodec = configHelper.getCodec().equals(getString(R.string.g711mu)) ? AudioCodec.CODEC_ULAW : AudioCodec.CODEC_726QI;

        Logger.info("PTT",logTag, "focusChannelChanged", "mHasWiredHeadset=" + wiredHeadsetConnected + " mHasBluetoothHeadset=" + bluetoothHeadsetConnected);

        if (index != 0) {

            PTT.getInstance().getNotificationHelper().sendNotificationUpdate(PttData.getChannelCopy(index));
            PttData.clearChannelBusy(index);

        }

        postStateChange(index);

        switch (state) {

            case PTT_CHAN_STATE_NONE:

            case PTT_CHAN_STATE_IDLE:
                // NONE and IDLE both report that no call is active.
                updateActiveCallState(false);
                break;

            case PTT_CHAN_STATE_RECEIVE:

                // RX audio and the active-call flag start only while PTT is enabled.
                if ( configHelper.isPttEnabled()) {

                    if (audioHandler != null) {

                        audioHandler.postCreateAudio(audioCodec, 20, audioRoute);
                        audioHandler.postStartRxAudio(audioRoute);
                    }

                    updateActiveCallState(true);


                }

                break;

            case PTT_CHAN_STATE_EOT:

            // EOT and WAITING both stop audio on the audio thread.
            case PTT_CHAN_STATE_WAITING:

                if (audioHandler != null) {
                    audioHandler.postStopAudio();
                }

                break;

            case PTT_CHAN_STATE_TRANSMIT:

                Logger.warn("PTT", logTag, "focusChannelChanged", "How did that happen? Not sure why you're seeing this.");

                break;

            case PTT_CHAN_STATE_TXPLAYOUT:

            case PTT_CHAN_STATE_RXPLAYOUT:

                Logger.info("PTT", logTag, "onUserDisconnect", "mHasWiredHeadset=");

                break;

            default:
                break;
        }

    }


    @Override
    public void onChannelsChanged() {

        PttData.initChannels(configHelper);

    }

    @Override
    public void onHeadsetTypeChanged(String headsetType) {
        PttData.applyRegionParameter(getApplicationContext(), headsetType);
    }

    @Override
    public void onDefaultChannelChanged(int channel) {

    }

    /**
     * Records the engine's channel state and refreshes the notification, except for RECEIVE under
     * DND total silence. It then acts on the new state: RX audio starts only for a subscribed,
     * not-ignored channel; IDLE or NONE finalizes audio and clears the focus; EOT stops audio;
     * WAITING stops audio and plays the tone; ALERT makes sure the recorder service runs.
     */
    @Override
    public void onFocusChannelStateChanged(int channelIndex, ChannelState state) {

        postStateChange(channelIndex);

        PttStateManager.setChannelState(state);

        Logger.debug("PTT",logTag, "focusChannelStateChange", "Focus channel state changed to: " + state.name());

        boolean isDndTotalSilence = PttConfigHelper.isDndTotalSilence();

        if (!isDndTotalSilence || (state != ChannelState.PTT_CHAN_STATE_RECEIVE)) {

            PTT.getInstance().getNotificationHelper().sendNotificationUpdate(PttData.getChannelCopy(channelIndex));

        }

        AudioRoute audioRoute = PttData.getAudioRoute();
        AudioCodec audioCodec = configHelper.getCodec().equals(getString(R.string.g711mu)) ? AudioCodec.CODEC_ULAW : AudioCodec.CODEC_726QI;

        Logger.info("PTT",logTag, "focusChannelStateChange",  "mHasWiredHeadset=" + wiredHeadsetConnected + " mHasBluetoothHeadset=" + bluetoothHeadsetConnected);

        boolean chanHeardByUser = PttData.isChannelSubscribed(channelIndex);
        boolean isChannelIgnored = PttData.isChannelBusy(channelIndex);

        Logger.info("PTT",logTag, "focusChannelStateChange",  "isDndTotalSilence : " + isDndTotalSilence);

        switch (state) {

            case PTT_CHAN_STATE_RECEIVE:

                if (chanHeardByUser && !isChannelIgnored && !isDndTotalSilence && configHelper.isPttEnabled()) {

                    if (audioHandler != null) {
                        audioHandler.postCreateAudio(audioCodec, 20, audioRoute);
                        audioHandler.postStartRxAudio(audioRoute);
                    }

                } else {

                    Logger.info("PTT",logTag, "focusChannelStateChange", "Focus channel ignored isIgnored=" + isChannelIgnored + "canReceive=" + chanHeardByUser);

                }

                break;

            case PTT_CHAN_STATE_IDLE:

            case PTT_CHAN_STATE_NONE:

                if (audioHandler != null) {
                    audioHandler.postFinalizeAudio();
                }

                // Setting the focus to 0 means that no channel has focus, which getTxChannel maps
                // to the default channel.
                PttData.setFocusChannel(0);

                break;

            case PTT_CHAN_STATE_EOT:

                if (audioHandler != null) {
                    audioHandler.postStopAudio();
                }

                break;

            case PTT_CHAN_STATE_WAITING:

                if (audioHandler != null) {
                    audioHandler.postStopAudio();
                    audioHandler.postPlayWaitStartTone(isChannelIgnored);
                }

                // The tone call above already received the busy flag read at entry, so clearing it
                // here does not change which tone plays.
                PttData.clearChannelBusy(channelIndex);

                break;

            case PTT_CHAN_STATE_TXPLAYOUT:

            case PTT_CHAN_STATE_RXPLAYOUT:

                Logger.info("PTT",logTag, "focusChannelStateChange", "PTT_CHAN_STATE_TXPLAYOUT=");

                break;

            case PTT_CHAN_STATE_ALERT:

                // The recorder is started as a foreground service only when it is not running
                // already, so repeated ALERT states do not start it twice.
                boolean isServiceRunning = PttStateManager.isServiceRunning(this, PttRecorderService.class.getName());
                Logger.info("PTT",logTag, "focusChannelStateChange", "isServiceRunning: " + isServiceRunning);

                if (!isServiceRunning) {
                    startForegroundService(new Intent(this, PttRecorderService.class));
                }

                break;

        }

    }

    /**
     * Disabling stops packet reception and cancels the PTT notification by its ID. Because
     * setWifiDown cleared wifiUp, re-enabling finds a transition in syncWifiState and brings up
     * the receiver and the native thread again. Re-enabling also clears busy marks on channels 1
     * through 25.
     */
    @Override
    public void onPttEnabledChanged() {

        Logger.error("PTT",logTag, "pttEnabledChanged", configHelper.isPttEnabled() + " ");
        if (!configHelper.isPttEnabled()) {

            setWifiDown();
            PTT.getInstance().getNotificationHelper().cancelNotification(33284);

        } else {

            // Clear any ignored channels
            for (int i = 1; i < 26; i++) {
                PttData.clearChannelBusy(i);
            }

            syncWifiState();

        }
    }

    /**
     * Applies the new codec setting with the same mapping as onCreate, μ-law for the g711mu string
     * and the other codec otherwise.
     */
    @Override
    public void onCodecChanged() {

        PttData.setTransmitCodec(configHelper.getCodec().equals(getString(R.string.g711mu))
                ? AudioCodec.CODEC_ULAW
                : AudioCodec.CODEC_726QI, 20);

    }

    /**
     * The local ID is set before the channels are rebuilt, so the rebuilt channels use the new ID.
     */
    @Override
    public void onUsernameChanged(String newID) {

        PttData.setLocalId(newID);
        PttData.initChannels(configHelper);

    }

    /**
     * Sends the whole history to the UI whatever the channel argument is.
     */
    @Override
    public void onHistoryChanged(int channel) {
        updateHistory();
    }


}
