/*
 * Handles events while a held call is being resumed. Local hold moves it to HOLDING, and local or
 * telecom disconnect to DISCONNECTING, each changing only the recorded state. A remote disconnect
 * records DISCONNECTED, ends the call with a remote cause and returns null. A repeated resume and
 * the disconnect tone are ignored; new calls, remote confirm, reject and answer are logged as
 * unexpected.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.DisconnectCause;

import java.lang.invoke.MethodHandles;

import logging.Logger;

/**
 * Stateless singleton shared across connections.
 */
class ResumingState extends CallState implements CallStateHandler {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private static final ResumingState INSTANCE = new ResumingState();

    public static ResumingState getInstance() {
        return INSTANCE;
    }

    @Override
    public PttConnection handleNewIncomingCall(PttConnection connection, int videoState) {
        logUnexpectedEvent("onTelecomNewIncomingCall", connection);

        return connection;
    }

    @Override
    public PttConnection handleRemoteConfirmed(PttConnection connection) {
        // A remote confirm is logged as unexpected here, whereas the held states handle it by
        // making the call active.
        logUnexpectedEvent("onRemoteConfirmed", connection);

        return connection;
    }

    @Override
    public PttConnection handleRemoteDisconnect(PttConnection connection) {
        Logger.log("PTT", TAG, "onRemoteDisconnect", "Call id = " + connection.getCallId());

        // DISCONNECTED is recorded before the call is ended, and null marks it as ended for the
        // caller.
        connection.moveToState("onRemoteDisconnect", PttConnection.ConnectionState.DISCONNECTED);
        connection.endConnection(new DisconnectCause(DisconnectCause.REMOTE));

        return null;
    }

    @Override
    public PttConnection handleLocalReject(PttConnection connection) {
        logUnexpectedEvent("onLocalReject", connection);

        return connection;
    }

    @Override
    public PttConnection handleLocalHold(PttConnection connection) {
        Logger.log("PTT", TAG, "onLocalHold", null);

        // Hold during a resume only records HOLDING; nothing is sent to telecom.
        connection.moveToState("onLocalHold", PttConnection.ConnectionState.HOLDING);

        return connection;
    }

    @Override
    public PttConnection handleLocalResume(PttConnection connection) {
        // Resume is already in progress, so a repeat is ignored.
        logIgnoredEvent("onLocalResume", connection.getCallId());

        return connection;
    }
    @Override
    public PttConnection handleLocalAnswer(PttConnection connection) {
        logUnexpectedEvent("onLocalReject", connection);

        return connection;
    }

    @Override
    public PttConnection handleLocalDisconnect(PttConnection connection) {
        Logger.log("PTT", TAG, "onLocalDisconnect", "Call id = " + connection.getCallId() + " isInConference: ");

        // The disconnect is recorded; the connection is not ended here.
        connection.moveToState("onLocalDisconnect", PttConnection.ConnectionState.DISCONNECTING);

        return connection;
    }

    @Override
    public PttConnection handleTelecomDisconnect(PttConnection connection) {
        Logger.log("PTT", TAG, "onTelecomDisconnect", "Call id = " + connection.getCallId() + " isInConference: ");

        // A telecom disconnect shares the local disconnect path.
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
        return "Resuming";
    }
}
