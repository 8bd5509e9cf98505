/*
 * Handles events while a rejected call is torn down. A remote disconnect records DISCONNECTED,
 * ends the call with a REJECTED cause, releases the connection and returns null. A local reject
 * records DISCONNECTED and ends the call the same way but does not release it, and it returns the
 * connection. Local and telecom disconnects and the disconnect tone are ignored; every other event
 * is logged as unexpected.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.DisconnectCause;

import java.lang.invoke.MethodHandles;

import logging.Logger;

/**
 * Stateless singleton; per-call data lives on the connection argument.
 */
class RejectingState extends CallState implements CallStateHandler {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private static final RejectingState INSTANCE = new RejectingState();

    private RejectingState() {
    }

    static RejectingState getInstance() {
        return INSTANCE;
    }

    @Override
    public PttConnection handleNewIncomingCall(PttConnection connection, int videoState) {
        logUnexpectedEvent("onTelecomNewIncomingCall", connection);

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
        connection.endConnection(new DisconnectCause(DisconnectCause.REJECTED));
        // Only this handler and RingingState's remote disconnect also release the connection after
        // ending it.
        connection.releaseConnection();
        return null;
    }

    @Override
    public PttConnection handleLocalReject(PttConnection connection) {
        // This handler writes no log line of its own before changing state.
        connection.moveToState("onLocalReject", PttConnection.ConnectionState.DISCONNECTED);
        connection.endConnection(new DisconnectCause(DisconnectCause.REJECTED));

        // The connection is returned, not null, even though it has been ended.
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
        // Disconnect requests are ignored because the reject already ends the call.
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
        logIgnoredEvent("onEndDisconnectTone", connection.getCallId());

        return connection;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected String getStateName() {
        // Same name as RejectingNoTelecomState.
        return "Rejecting";
    }
}
