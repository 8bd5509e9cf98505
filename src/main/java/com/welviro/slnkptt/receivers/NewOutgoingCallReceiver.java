/*
 * Runs on an outgoing-call broadcast while the PTT engine is transmitting or receiving. It picks
 * an audio route and applies it to PTT connection 1, then disconnects that connection from both
 * the user and network side. Finally it marks PTT as ignored due to a call so CallControlReceiver
 * can resume it later. In any other engine state it only logs.
 */
package com.welviro.slnkptt.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.CallAudioState;

import com.welviro.slnkptt.AudioStreamState;
import com.welviro.slnkptt.PttJobService;
import com.welviro.slnkptt.PttStateManager;
import com.welviro.slnkptt.connectionservice.PTTConnectionService;
import com.welviro.slnkptt.utils.PttConfigHelper;

import java.lang.invoke.MethodHandles;

import logging.Logger;

/**
 * Receiver which gets notified about outgoing calls
 */
public class NewOutgoingCallReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("PTT", LOG_TAG, "onReceive", intent.getAction());
        if(PttStateManager.getEngineState() == AudioStreamState.TX || PttStateManager.getEngineState() == AudioStreamState.RX) {

            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            // The route is Bluetooth whenever the headset profile is connected, whatever the wired
            // state. Otherwise it is wired headset if one is plugged in, otherwise earpiece.
            // Example: wired headset plugged and no Bluetooth adapter gives ROUTE_WIRED_HEADSET.
            final int audioRoute = (PttJobService.isWiredHeadsetPlugged() && defaultAdapter != null &&
                    defaultAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothHeadset.STATE_CONNECTED)||
                    (defaultAdapter != null &&
                            defaultAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothHeadset.STATE_CONNECTED) ?
                    CallAudioState.ROUTE_BLUETOOTH : PttJobService.isWiredHeadsetPlugged() ?
                    CallAudioState.ROUTE_WIRED_HEADSET :CallAudioState.ROUTE_EARPIECE;

            PTTConnectionService.userChangeAudioRoute(1, audioRoute);

            // The user disconnect precedes the network disconnect for the same id, and the ignored
            // flag is set only after both.
            PTTConnectionService.userDisconnect(1, true);
            PTTConnectionService.networkDisconnected(1);
            PttConfigHelper.getInstance().setPttIgnoredDueToCall(true);

            Logger.debug("PTT", LOG_TAG, "onReceive", " PTT is in either TX or RX state so disconnect the PTT call");

        }
        else {
            Logger.debug("PTT", LOG_TAG, "onReceive", "Their is no PTT call");
        }
    }
}
