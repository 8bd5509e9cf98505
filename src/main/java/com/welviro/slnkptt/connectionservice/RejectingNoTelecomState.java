/*
 * Handles events for a call that is being rejected while still in a NO_TELECOM state. When the
 * telecom incoming call event arrives, the connection stores the video state, is reported as
 * ringing and moves to REJECTING, where the reject continues. A remote disconnect records
 * DISCONNECTED, ends the call with a REJECTED cause and returns null. A repeated reject, local and
 * telecom disconnects and the disconnect tone are ignored; confirm, hold, resume, answer and an
 * outgoing call are logged as unexpected.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.DisconnectCause;
import android.telecom.VideoProfile;

import java.lang.invoke.MethodHandles;

import logging.Logger;

/**
 * Stateless singleton shared by all connections.
 */
class RejectingNoTelecomState extends CallState implements CallStateHandler {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private static final RejectingNoTelecomState INSTANCE = new RejectingNoTelecomState();

    private RejectingNoTelecomState() {
    }

    static RejectingNoTelecomState getInstance() {
        return INSTANCE;
    }

    @Override
    public PttConnection handleNewIncomingCall(PttConnection connection, int videoState) {
        Logger.log("PTT", TAG, "onTelecomNewIncomingCall", "Call id = " + connection.getCallId() + ", video state = " + VideoProfile.videoStateToString(videoState));

        connection.setVideoState(videoState);
        // The connection is shown as ringing even though a reject is pending; the reject itself is
        // not passed to telecom in this handler.
        connection.setRinging();
        connection.moveToState("onTelecomNewIncomingCall", PttConnection.ConnectionState.REJECTING);

        return connection;
    }

    @Override
    public PttConnection handleRemoteConfirmed(PttConnection connection) {
        logUnexpectedEvent("onRemoteConfirmed", connection);

        return connection;
    }

    @Override
    public PttConnection handleRemoteDisconnect(PttConnection connection) {
        Logger.log("PTT", TAG, "onRemoteDisconnect", "Call id = " + connection.getCallId());

        connection.moveToState("onRemoteDisconnect", PttConnection.ConnectionState.DISCONNECTED);
        // The cause is REJECTED rather than REMOTE, so the ended call is reported as rejected even
        // though the remote side closed it.
        connection.endConnection(new DisconnectCause(DisconnectCause.REJECTED));

        return null;
    }

    @Override
    public PttConnection handleLocalReject(PttConnection connection) {
        // A second reject changes nothing, because one is already in progress.
        logIgnoredEvent("onLocalReject", connection.getCallId());

        return connection;
    }

    @Override
    public PttConnection handleLocalHold(PttConnection connection) {
        logUnexpectedEvent("onLocalHold", connection);

        return connection;
    }

    @Override
    public PttConnection handleLocalResume(PttConnection connection) {
        logUnexpectedEvent("onLocalResume", connection);

        return connection;
    }

    @Override
    public PttConnection handleLocalAnswer(PttConnection connection) {
        logUnexpectedEvent("onLocalAnswer", connection);

        return connection;
    }

    @Override
    public PttConnection handleLocalDisconnect(PttConnection connection) {
        // Disconnects are ignored here, since the reject already leads to the end of the call.
        logIgnoredEvent("onLocalDisconnect", connection.getCallId());

        return connection;
    }

    @Override
    public PttConnection handleTelecomDisconnect(PttConnection connection) {
        logIgnoredEvent("onTelecomDisconnect", connection.getCallId());

        return connection;
    }

    @Override
    public PttConnection handleNewOutgoingCall(PttConnection connection, int videoState) {
        logUnexpectedEvent("onTelecomNewOutgoingCall", connection);

        return connection;
    }

    @Override
    public PttConnection handleEndDisconnectTone(PttConnection connection) {
        // Ignored like the other events that repeat or overlap the reject.
        logIgnoredEvent("onEndDisconnectTone", connection.getCallId());

        return connection;
    }


    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected String getStateName() {
        // RejectingState uses the same name.
        return "Rejecting";
    }
}
