/*
 * Turns content-URI changes into calls on the registered PttEventListener screens.
 * notifyUriChanged posts the URI to a background looper thread with a one-second delay. There the
 * handler matches the URI text against string resources in a fixed order and calls one listener
 * method on each registered observer, sometimes also updating subscription state in
 * PttConfigHelper. The single instance starts that thread on its first getInstance call, and the
 * static observer map is shared between callers and that thread.
 */
package app.ptt.service;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cisco.ptt.R;
import com.welviro.slnkptt.PTT;
import com.welviro.slnkptt.utils.PttConfigHelper;

import java.lang.invoke.MethodHandles;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import logging.Logger;

/**
 * Singleton class for observer pattern
 */
public class ActivityRegistry {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private static volatile ActivityRegistry instance;
    private final NotifierThread notifierThread;
    /**
     * Static and keyed by screen name: registering again under the same name replaces the earlier
     * listener. Every registered listener gets every change. Concurrent, because screens register
     * and unregister on the main thread while the notifier thread iterates it.
     */
    private static final Map<String, PttEventListener> observers = new ConcurrentHashMap<>();

    private ActivityRegistry() {
        // The handler exists only after run has prepared the looper, which getHandler waits for.
        notifierThread = new NotifierThread();
        notifierThread.start();
    }

    //  function to return the single instance of
    //  the class
    public static ActivityRegistry getInstance() {
        // Checked outside and inside the lock, so only the first callers contend and at most one
        // instance, and so one notifier thread, is made.
        if (instance == null) {
            synchronized (ActivityRegistry.class) {
                if (instance == null) {
                    instance = new ActivityRegistry();
                }
            }
        }
        return instance;
    }

    public void notifyUriChanged(Uri uri) {
        // A pooled message; the URI travels in obj, and a null URI is dropped when it arrives.
        Message message = Message.obtain();
        message.obj = uri;
        Handler handler = NotifierThread.getHandler(notifierThread);
        // Handled about one second later on the notifier thread, so listener methods run there
        // rather than on the caller's thread; nothing merges repeated changes, so each call gives
        // its own dispatch.
        handler.sendMessageDelayed(message, 1000L);
    }

    /**
     * Package-level accessors for the tag and the shared observer map.
     */
    static String getTag() {
        return TAG;
    }

    static Map getObservers() {
        return observers;
    }

    private class NotifierThread extends Thread {
        private volatile Handler handler;
        private PttConfigHelper configHelper;

        @Override
        public void run() {
            Looper.prepare();
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Uri uri = (Uri) msg.obj;
                    if (uri == null) {
                        return;
                    }

                    // Resources and the config helper are fetched again for each message, and the
                    // helper is kept in the thread's field.
                    Resources resources = PTT.getInstance().getResources();
                    configHelper = PttConfigHelper.getInstance();
                    // The whole dispatch, config updates included, sits inside this loop: with no
                    // observer registered a change does nothing, and with several the steps run
                    // once per observer.
                    for (Map.Entry<String, PttEventListener> entry : observers.entrySet()) {
                        PttEventListener pttEventListener = entry.getValue();
                        if (pttEventListener != null) {
                            // The first match wins, so the order counts: the subscribe test comes
                            // before the plain channel test because a subscribe URI also holds the
                            // channel text, and swapping them would skip the subscribe handling.
                            if (uri.toString().contains(resources.getString(R.string.enable_ptt))) {
                                Logger.log("SettingChangeNotifier", TAG, "notifyAllObservers", "PTT Enabled : " + uri.toString());
                                pttEventListener.onPttEnabledChanged();
                            } else if (uri.toString().contains(resources.getString(R.string.default_channel))) {
                                Logger.log("SettingChangeNotifier", TAG, "notifyAllObservers", "default_channel : " + uri.toString());
                                pttEventListener.onDefaultChannelChanged(configHelper.getDefaultChannel());
                                // The new default channel is marked subscribed after the listener
                                // has been told.
                                configHelper.setChannelSubscribed(configHelper.getDefaultChannel(), true);
                            } else if (uri.toString().contains(resources.getString(R.string._subscribe))) {
                                Logger.log("SettingChangeNotifier", TAG, "notifyAllObservers", "Subscribed channel : " + uri.toString());
                                // Keeps the text after the first channel marker and strips the
                                // subscribe marker; for a URI ending in the channel marker, "12",
                                // then the subscribe marker, this leaves "12", parsed as channel
                                // 12.
                                String str = uri.toString().split(resources.getString(R.string.channel))[1].replace(resources.getString(R.string._subscribe), "");
                                int channelId = Integer.parseInt(str);
                                // Only an unsubscribed default channel is marked subscribed here;
                                // any other channel is just reported through onChannelsChanged.
                                if (!configHelper.isChannelSubscribed(channelId)) {
                                    if (channelId == configHelper.getDefaultChannel()) {
                                        configHelper.setChannelSubscribed(configHelper.getDefaultChannel(), true);
                                    }
                                }
                                pttEventListener.onChannelsChanged();
                            } else if (uri.toString().contains(resources.getString(R.string.channel))) {
                                Logger.log("SettingChangeNotifier", TAG, "notifyAllObservers", "channel : " + uri.toString());
                                pttEventListener.onChannelsChanged();
                            } else if (uri.toString().contains(resources.getString(R.string.multicast_address))) {
                                Logger.log("SettingChangeNotifier", TAG, "notifyAllObservers", "multicast_address : " + uri.toString());
                                pttEventListener.onMulticastAddressChanged();
                            } else if (uri.toString().contains(resources.getString(R.string.codec))) {
                                Logger.log("SettingChangeNotifier", TAG, "notifyAllObservers", "codec : " + uri.toString());
                                pttEventListener.onCodecChanged();
                            } else if (uri.toString().contains(resources.getString(R.string.username))) {
                                Logger.log("SettingChangeNotifier", TAG, "notifyAllObservers", "username : " + uri.toString());
                                pttEventListener.onUsernameChanged(configHelper.getUsername());
                            } else if (uri.toString().contains(resources.getString(R.string.headset_type))) {
                                Logger.log("SettingChangeNotifier", TAG, "notifyAllObservers", "headset_type : " + uri.toString());
                                pttEventListener.onHeadsetTypeChanged(configHelper.getHeadsetType());
                            } else {
                                Logger.log("SettingChangeNotifier", TAG, "notifyAllObservers", "Uri Changed : " + uri.toString());
                            }
                        }

                    }
                }
            };
            // Wakes callers waiting in getHandler; the handler is assigned before this, so they
            // find it set.
            synchronized (this) {
                notifyAll();
            }
            // Processes queued messages from here on for the rest of the thread's life.
            Looper.loop();
        }

        /**
         * Waits until the thread has set its handler, as a caller may come right after the start.
         */
        static Handler getHandler(NotifierThread thread) {
            boolean interrupted = false;
            synchronized (thread) {
                while (thread.handler == null) {
                    try {
                        thread.wait();
                    } catch (InterruptedException e) {
                        // An interrupt does not end the wait; it is remembered and the flag is
                        // restored once the handler is available.
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return thread.handler;
        }

        static PttConfigHelper getConfigHelper(NotifierThread thread) {
            return thread.configHelper;
        }

        static void setConfigHelper(NotifierThread thread, PttConfigHelper configHelper) {
            thread.configHelper = configHelper;
        }
    }

    public void registerObserver(String screenName, PttEventListener pttEventListener) {
        // ConcurrentHashMap rejects a null name or listener with a NullPointerException.
        observers.put(screenName, pttEventListener);
    }

    public void unregisterObserver(String screenName) {
        // A name that is not registered is ignored.
        observers.remove(screenName);
    }

    public PttEventListener getObserver(String screenName) {
        return observers.get(screenName);
    }
}
