/*
 * Sets up the application at process start, but only in the main process. There it loads the
 * configuration, starts the manager, registers a phone account, and hooks the broadcast receivers
 * and the job service. One snapshot of all preferences, configValues, is taken at startup.
 * resolveType reads that snapshot to choose each key's type. The type then decides both the typed
 * copy in configCache and the type segment of each observed content URI. Order matters:
 * configHelper and phoneAccountManager must be assigned before initializeConfig runs, and the
 * snapshot must be loaded before the cache is filled or observers are registered.
 */
package com.welviro.slnkptt;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.CallAudioState;
import android.telecom.PhoneAccountHandle;

import com.cisco.ptt.R;
import com.welviro.slnkptt.utils.PttConfigHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import logging.Logger;
import manager.PttManager;
import receivers.PttButtonReceiver;
import receivers.VolumeChangeReceiver;
import app.ptt.service.ActivityRegistry;
import app.ptt.service.AppUtils;
import app.ptt.service.NotificationHelper;
import app.telecom.PhoneAccountRegistrar;

import java.util.Iterator;
import java.util.Set;

public class PTT extends Application {
    private static final String logTag;
    /**
     * Assigned in onCreate before the process check, so getInstance is non-null in every process,
     * though its helpers are null outside the main one.
     */
    private static PTT instance;
    private PttConfigHelper configHelper;
    private NotificationHelper notificationHelper;
    /**
     * Typed copy of configValues built by updateConfigCache; created lazily so a later refill
     * writes into the same Bundle.
     */
    private Bundle configCache;
    private PttManager pttManager;
    private PhoneAccountRegistrar phoneAccountManager;
    private BroadcastReceiver pttButtonReceiver;
    private VolumeChangeReceiver volumeReceiver;
    /**
     * Filled once in initializeConfig and not reloaded when preferences change, so resolveType
     * keeps the types seen at startup.
     */
    private Bundle configValues;

    static {
        logTag = PTT.class.getSimpleName();
        instance = null;
    }

    // Watches content://<package>/<type>/preferences/<key> for every config key
    private void registerContentObservers() {
        // A single observer serves every key. new Handler() binds to the looper of the thread
        // running onCreate, which is where onChange is delivered.
        Set<String> set = this.configHelper.getPreferenceKeys();
        ContentObserver contentObserver = new ContentChangeObserver(new Handler());
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Uri uri = Uri.parse("content://" + this.getApplicationContext().getPackageName() + "/"
                    + this.resolveType(key) + "/preferences/" + key);
            Logger.debug("PTT", logTag, "initContentObserver", "Uri change triggered : " + uri.toString());
            this.getContentResolver().registerContentObserver(uri, true, contentObserver);
        }
    }

    /**
     * The manager starts as soon as it is built; onTerminate stops it.
     */
    private void initPttManager() {
        (this.pttManager = new PttManager(this.getApplicationContext())).start();
    }

    private void initializeConfig() {
        // The first start stores the settings screen's defaults, so they hold before it is opened.
        PreferenceManager.setDefaultValues(this, R.xml.ptt_settings, false);
        // Must precede updateConfigCache and registerContentObservers, since both call
        // resolveType, which reads this snapshot.
        this.configValues = PttConfigHelper.getInstance().getAllPreferences();
        this.updateConfigCache();
        this.initPttManager();
        this.registerContentObservers();
        this.phoneAccountManager.registerPhoneAccount();
    }

    private String resolveType(String key) {
        // Matches on the lowercased class name. A java.lang.Integer value gives
        // "java.lang.integer", which contains "integer". A Long or Float value matches nothing and
        // is treated as string.
        Object value = this.configValues.get(key);
        if (value != null) {
            String typeName = value.getClass().getName().toLowerCase();
            if (typeName.contains("integer")) {
                return "integer";
            }
            if (typeName.contains("string")) {
                return "string";
            }
            if (typeName.contains("boolean")) {
                return "boolean";
            }
            Logger.debug("PTT", logTag, "resolveType", "Unknown type " + typeName + " for key " + key + ", returning string as default");
            return "string";
        }
        // A key missing from the snapshot is still typed integer if it is the default-channel key;
        // every other missing key falls back to string.
        if (key.equals(this.getString(R.string.default_channel))) {
            return "integer";
        }
        Logger.debug("PTT", logTag, "resolveType", "Unknown key " + key + ", return string as default");
        return "string";
    }

    private void updateConfigCache() {
        if (this.configCache == null) {
            this.configCache = new Bundle();
        }
        Iterator<String> iterator = this.configHelper.getPreferenceKeys().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // resolveType only returns these three strings, so each key lands in one typed put.
            switch (this.resolveType(key)) {
                case "string":
                    // Bundle getters fall back to null, false or 0 for absent keys, so a missing
                    // default channel is cached as 0.
                    this.configCache.putString(key, this.configValues.getString(key));
                    continue;
                case "boolean":
                    this.configCache.putBoolean(key, this.configValues.getBoolean(key));
                    continue;
                case "integer":
                    this.configCache.putInt(key, this.configValues.getInt(key));
                    continue;
                default:
                    Logger.debug("PTT", logTag, "updatePttConfigCache", "Unidentified class type");
            }
        }
    }

    public int getAudioRoute() {
        int route = PttConfigHelper.getInstance().getAudioRoute();
        Logger.debug("PTT", logTag, "getAudioRoute", "Route get :" + route);
        return route;
    }

    public void setAudioRoute(int selectedRoute) {
        // Only speaker, wired headset and Bluetooth are stored; ROUTE_EARPIECE or any other value
        // is dropped without a log.
        if (selectedRoute == CallAudioState.ROUTE_SPEAKER
                || selectedRoute == CallAudioState.ROUTE_WIRED_HEADSET
                || selectedRoute == CallAudioState.ROUTE_BLUETOOTH) {
            Logger.debug("PTT", logTag, "setAudioRoute", "Route set:" + selectedRoute);
            PttConfigHelper.getInstance().setAudioRoute(selectedRoute);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("PTT", logTag, "onCreate", null);
        instance = this;
        String processName = AppUtils.getProcessName();
        // The rest of setup runs only in the main process. In other processes, fields such as
        // configHelper and notificationHelper remain null.
        if (!processName.equals("com.cisco.ptt")) {
            Logger.debug("PTT", logTag, "onCreate", "Not initializing data for process: " + processName);
            return;
        }
        this.phoneAccountManager = PhoneAccountRegistrar.getInstance();
        this.configHelper = PttConfigHelper.getInstance();
        this.notificationHelper = new NotificationHelper();
        // The receivers are built here but registered only after initializeConfig has returned.
        this.pttButtonReceiver = new PttButtonReceiver();
        this.volumeReceiver = new VolumeChangeReceiver();
        ActivityRegistry.getInstance();
        this.initializeConfig();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welviro.slnkptt.PTT_BUTTON");
        // The button action goes through LocalBroadcastManager, so only broadcasts sent inside
        // this app reach the receiver.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(this.pttButtonReceiver, intentFilter);
        // The job is scheduled on every main-process start. The service is also started directly,
        // but only when it is not already running and the feature is enabled.
        PttJobService.scheduleJob();
        if (!PttJobService.serviceRunning && this.configHelper.isPttEnabled()) {
            this.startService(new Intent(this, PttJobService.class));
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        this.registerReceiver(this.volumeReceiver, filter);
        int channelIndex = this.configHelper.getDefaultChannel();
        // Marks the configured default channel subscribed if it is not yet, so at least that
        // channel is subscribed after startup.
        if (!this.configHelper.isChannelSubscribed(channelIndex)) {
            this.configHelper.setChannelSubscribed(this.configHelper.getDefaultChannel(), true);
        }
    }

    @Override
    public void onTerminate() {
        // Every field is null-checked because processes that skip setup never assign them. A
        // failure in stop is logged and does not stop the button receiver from being unregistered.
        super.onTerminate();
        if (this.volumeReceiver != null) {
            this.unregisterReceiver(this.volumeReceiver);
            this.volumeReceiver = null;
        }
        if (this.pttManager != null) {
            try {
                this.pttManager.stop();
            } catch (Exception exception) {
                Logger.error("PTT", logTag, "onTerminate", "Exception:" + exception.toString());
            }
        }
        if (this.pttButtonReceiver != null) {
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(this.pttButtonReceiver);
            this.pttButtonReceiver = null;
        }
    }

    static String getLogTag() {
        return logTag;
    }

    public static PTT getInstance() {
        return instance;
    }

    public NotificationHelper getNotificationHelper() {
        return this.notificationHelper;
    }

    public PhoneAccountHandle getPhoneAccountHandle() {
        // phoneAccountManager is assigned only in the main process, so calling this elsewhere
        // dereferences null.
        return this.phoneAccountManager.getAccountHandle();
    }

    /**
     * Forwards every observed config URI change to ActivityRegistry, which decides who reacts.
     */
    class ContentChangeObserver extends ContentObserver {
        ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            Logger.debug("PTT", PTT.getLogTag(), "onChange", null);
            ActivityRegistry.getInstance().notifyUriChanged(uri);
        }
    }
}
