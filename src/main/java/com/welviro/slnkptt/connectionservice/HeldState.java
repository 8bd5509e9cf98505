/*
 * Handles call events for a held call in the ON_HOLD state. Local resume moves it to RESUMING and
 * local or telecom disconnect to DISCONNECTING, each changing only the recorded state. A remote
 * confirm adds mute, makes the connection active and moves it to ACTIVE. A remote disconnect
 * records DISCONNECTED, ends the call with a remote cause and returns null. New incoming or
 * outgoing calls, reject and answer are logged as unexpected, and the end of the disconnect tone
 * is ignored.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.Connection;
import android.telecom.DisconnectCause;

import java.lang.invoke.MethodHandles;

import logging.Logger;

/**
 * Stateless singleton shared by every connection; the per-call data comes in through the
 * connection argument.
 */
class HeldState extends CallState implements CallStateHandler {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private static final HeldState INSTANCE = new HeldState();

    private HeldState() {
    }

    static HeldState getInstance() {
        return INSTANCE;
    }

    @Override
    public PttConnection handleNewIncomingCall(PttConnection connection, int videoState) {
        logUnexpectedEvent("onTelecomNewIncomingCall", connection);

        return connection;
    }

    @Override
    public PttConnection handleRemoteConfirmed(PttConnection connection) {
        Logger.log("PTT", TAG, "onRemoteConfirmed", "Call id = " + connection.getCallId());

        // Mute is added back to the existing capabilities with OR, so no other capability is
        // dropped.
        connection.setConnectionCapabilities(connection.getConnectionCapabilities() | Connection.CAPABILITY_MUTE);
        connection.setActive();
        connection.moveToState("onRemoteConfirmed", PttConnection.ConnectionState.ACTIVE);

        return connection;
    }

    @Override
    public PttConnection handleRemoteDisconnect(PttConnection connection) {
        Logger.log("PTT", TAG, "onRemoteDisconnect", "Call id = " + connection.getCallId());

        // The state is set to DISCONNECTED before the call is ended with a remote cause.
        connection.moveToState("onRemoteDisconnect", PttConnection.ConnectionState.DISCONNECTED);
        connection.endConnection(new DisconnectCause(DisconnectCause.REMOTE));

        // Null marks the connection as ended for the caller.
        return null;
    }

    @Override
    public PttConnection handleLocalReject(PttConnection connection) {
        logUnexpectedEvent("onLocalReject", connection);

        return connection;
    }

    @Override
    public PttConnection handleLocalHold(PttConnection connection) {
        // This logs the event as unexpected and records the stay in ON_HOLD. Mute is left as it is,
        // as only the resume confirmation puts it back.
        logUnexpectedEvent("onLocalHold", connection);

        connection.moveToState("onLocalHold", PttConnection.ConnectionState.ON_HOLD);

        return connection;
    }

    @Override
    public PttConnection handleLocalResume(PttConnection connection) {
        Logger.log("PTT", TAG, "onLocalResume", "Call id = " + connection.getCallId() + " isInConference: ");

        // The resume is only recorded; the connection is not made active here, and the RESUMING
        // state handles what follows.
        connection.moveToState("onLocalResume", PttConnection.ConnectionState.RESUMING);

        return connection;
    }

    @Override
    public PttConnection handleLocalAnswer(PttConnection connection) {
        logUnexpectedEvent("onLocalAnswer", connection);

        return connection;
    }

    @Override
    public PttConnection handleLocalDisconnect(PttConnection connection) {
        Logger.log("PTT", TAG, "onLocalDisconnect", "Call id = " + connection.getCallId() + " isInConference: ");

        // Only the recorded state moves to DISCONNECTING; the connection is not ended in this
        // handler.
        connection.moveToState("onLocalDisconnect", PttConnection.ConnectionState.DISCONNECTING);

        return connection;
    }

    @Override
    public PttConnection handleTelecomDisconnect(PttConnection connection) {
        Logger.log("PTT", TAG, "onTelecomDisconnect", "Call id = " + connection.getCallId() + " isInConference: ");

        // A telecom disconnect is handled the same way as a local one.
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
        // Same display name as HeldNoTelecomState.
        return "Call Held";
    }
}
