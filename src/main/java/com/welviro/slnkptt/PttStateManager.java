/*
 * Holds process-wide push-to-talk state in static fields: the audio engine state, the channel
 * state and one partial wake lock shared by acquire and release. The wake lock is created lazily
 * on the first acquire and is not reference counted, so a single release undoes any number of
 * acquires. broadcastState sends the current engine state as a string extra to three receiver
 * packages in turn, each send requiring the same permission. isServiceRunning is a standalone
 * lookup over the running services list.
 */
package com.welviro.slnkptt;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.lang.invoke.MethodHandles;
import java.util.List;

import logging.Logger;

public class PttStateManager {
    /**
     * Volatile so a state set on one thread is seen by readers on other threads.
     */
    private static volatile AudioStreamState engineState = AudioStreamState.FINALIZED;
    private static ChannelState channelState = ChannelState.PTT_CHAN_STATE_NONE;
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private static PowerManager.WakeLock wakeLock = null;

    @SuppressLint("WakelockTimeout")
    public static void acquireWakeLock() {
        initWakeLock();
        // The isHeld check limits the log line to real transitions.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
            Logger.d("PTT", TAG, "acquireWL", "Wakelock acquired");
        }
    }

    public static void initWakeLock() {
        if (wakeLock == null) {
            // The PTT application instance supplies the context, so it must exist before the first
            // acquire.
            PowerManager powerManager = (PowerManager) PTT.getInstance().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ":PttAudioWakeLock");
            // With reference counting off, releaseWakeLock frees the lock in one call even after
            // several acquires.
            wakeLock.setReferenceCounted(false);
        }
    }

    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list; the match compares the full class name of
        // each running service.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void releaseWakeLock() {
        // The null check lets release be called safely before any acquire has created the lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Logger.d("PTT", TAG, "releaseWL", "Wakelock released");
        }
    }

    public static void broadcastState() {
        Intent intent = new Intent("com.cisco.slnkptt.PttState");
        intent.setPackage("com.cisco.phone");
        // The same intent is reused and only its target package is rewritten before each send, so
        // each of the three broadcasts reaches exactly one package.
        intent.putExtra("pttEngineState", getEngineState().toString());
        PTT.getInstance().sendBroadcastAsUser(intent, android.os.Process.myUserHandle(), "cisco.permission.PTT_UPDATE");

        // Be sure that battery service will receive the intent
        intent.setPackage("com.cisco.batterylife");
        PTT.getInstance().sendBroadcastAsUser(intent, android.os.Process.myUserHandle(), "cisco.permission.PTT_UPDATE");

        // Be sure that FeedBack Soundstage will receive the intent
        intent.setPackage("com.cisco.slnksoundstage");
        PTT.getInstance().sendBroadcastAsUser(intent, android.os.Process.myUserHandle(), "cisco.permission.PTT_UPDATE");
    }

    public static ChannelState getChannelState() {
        return channelState;
    }

    public static AudioStreamState getEngineState() {
        return engineState;
    }

    public static void setChannelState(ChannelState cState) {
        channelState = cState;
    }

    public static void setEngineState(AudioStreamState aState) {
        engineState = aState;
    }
}
