/*
 * Runs when a call-control broadcast arrives and looks only at PTT connection 1. If that
 * connection is ringing while TelecomManager reports a call in progress, it first broadcasts a
 * PTT_ANSWERED event locally. It then answers the connection, confirms it and routes its audio
 * through PTTConnectionService. If no connection exists but a PTT call was set aside for another
 * call, it clears that flag and resumes the focus channel. A SecurityException from the telecom
 * query is caught and logged.
 */
package com.welviro.slnkptt.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;

import com.welviro.slnkptt.PTT;
import com.welviro.slnkptt.PttData;
import com.welviro.slnkptt.connectionservice.PTTConnectionService;
import com.welviro.slnkptt.connectionservice.PttConnection;
import com.welviro.slnkptt.utils.PttConfigHelper;

import java.lang.invoke.MethodHandles;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import logging.Logger;

/**
 * Receiver for PTT call controls
 */
public class CallControlReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        TelecomManager mTelecomManager = (TelecomManager) PTT.getInstance().getSystemService(Context.TELECOM_SERVICE);
        try {
            // Only the connection stored under 1 is inspected, and the same id is passed to every
            // PTTConnectionService call below.
            PttConnection connection = PTTConnectionService.connections.get(1);
            if (connection != null) {
                PttConnection.ConnectionState state = connection.getConnectionState();
                Logger.info("PTT", LOG_TAG, "onReceive ", " PTT call state:"+state.name());

                // Both conditions are needed. A ringing connection with no call reported by
                // TelecomManager, or a non-ringing one, is only logged.
                if(mTelecomManager.isInCall() && state == PttConnection.ConnectionState.RINGING) {
                    Logger.debug("PTT", LOG_TAG, "onReceive", " Active PTT call so accept it");
                    Intent intent_cc = new Intent("cisco.intent.action.TELECOM_TO_PTT");
                    intent_cc.putExtra("cisco.intent.extra.EVENT", "PTT_ANSWERED");
                    LocalBroadcastManager.getInstance(PTT.getInstance()).sendBroadcast(intent_cc);

                    // Order matters: the user answer comes first, then the network confirmation,
                    // then the audio route taken from PTT.
                    PTTConnectionService.userAnswer(1);
                    PTTConnectionService.networkConfirmed(1);
                    PTTConnectionService.userChangeAudioRoute(1, PTT.getInstance().getAudioRoute());
                }
                else {
                    Logger.info("PTT", LOG_TAG, "onReceive", "No active call for PTT");
                }
            }
            else {
                Logger.info("PTT", LOG_TAG, "onReceive", " No PTT connection service");
                // NewOutgoingCallReceiver sets this flag when it drops a PTT call. Clearing it
                // before resuming means a repeated broadcast will not resume the channel a second
                // time.
                if (PttConfigHelper.getInstance().isPttIgnoredDueToCall()) {
                    Logger.info("PTT", LOG_TAG, "onReceive", "PTT ignored due to another call, so resuming ignored PTT call");
                    PttConfigHelper.getInstance().setPttIgnoredDueToCall(false);
                    PttData.notifyChannelResume(PttData.getFocusChannel());
                }
            }
        } catch (SecurityException e) {
            Logger.info("PTT", LOG_TAG, "onReceive", "TelecomManager Exception "+e.toString());
        }

    }

}
