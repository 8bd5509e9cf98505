/*
 * Handles events while an incoming call rings. Local answer moves it to ANSWERING. Local reject
 * moves it to REJECTING and ends the call at once with a REJECTED cause. A remote disconnect ends
 * the call, releases the connection and returns null, and a telecom disconnect moves to
 * DISCONNECTING. A repeated incoming call event and the disconnect tone are ignored; confirm,
 * hold, resume, local disconnect and outgoing calls are logged as unexpected.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.DisconnectCause;

import java.lang.invoke.MethodHandles;

import logging.Logger;

/**
 * Stateless singleton; the connection argument carries all per-call data.
 */
class RingingState extends CallState implements CallStateHandler {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private static final RingingState INSTANCE = new RingingState();

    private RingingState() {
    }

    public static RingingState getInstance() {
        return INSTANCE;
    }

    @Override
    public PttConnection handleNewIncomingCall(PttConnection connection, int videoState) {
        // The call is already ringing, so a repeated incoming call event is ignored.
        logIgnoredEvent("onTelecomNewIncomingCall", connection.getCallId());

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
        connection.endConnection(new DisconnectCause(DisconnectCause.REMOTE));
        // The connection is released after it is ended, as in RejectingState's remote disconnect.
        connection.releaseConnection();
        return null;
    }

    @Override
    public PttConnection handleLocalReject(PttConnection connection) {
        Logger.log("PTT", TAG, "onLocalReject", "Call id = " + connection.getCallId());

        connection.moveToState("onLocalReject", PttConnection.ConnectionState.REJECTING);
        // The call is ended here already; in REJECTING, later disconnects are ignored, and a
        // remote disconnect there also releases the connection.
        connection.endConnection(new DisconnectCause(DisconnectCause.REJECTED));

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
        Logger.log("PTT", TAG, "onLocalAnswer", "Call id = " + connection.getCallId());

        // Only the recorded state changes; the connection is not made active in this handler.
        connection.moveToState("onLocalAnswer", PttConnection.ConnectionState.ANSWERING);

        return connection;
    }

    @Override
    public PttConnection handleLocalDisconnect(PttConnection connection) {
        // Unlike a telecom disconnect, a local disconnect while ringing is only logged and changes
        // no state.
        logUnexpectedEvent("onLocalDisconnect", connection);

        return connection;
    }

    @Override
    public PttConnection handleTelecomDisconnect(PttConnection connection) {
        Logger.log("PTT", TAG, "onTelecomDisconnect", "Call id = " + connection.getCallId() + " isInConference: ");

        // Only DISCONNECTING is recorded; the connection is not ended here.
        connection.moveToState("onTelecomDisconnect", PttConnection.ConnectionState.DISCONNECTING);

        return connection;
    }

    @Override
    public PttConnection handleNewOutgoingCall(PttConnection connection, int videoState) {
        logUnexpectedEvent("onTelecomNewOutgoingCall", connection);

        return connection;
    }

    @Override
    public PttConnection handleEndDisconnectTone(PttConnection connection) {
        logIgnoredEvent("onEndDisconnectTone", connection.getCallId());

        return connection;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected String getStateName() {
        return "Ringing";
    }
}
