/*
 * Handles events for a connection whose only way forward is a remote disconnect, through one
 * shared instance that keeps no per-call data. That event moves the connection to DISCONNECTED,
 * ends it with cause LOCAL and returns null. Repeated local or telecom disconnects and the tone
 * end are logged as ignored. Every other event is logged as unexpected and returns the connection
 * unchanged.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.DisconnectCause;

import java.lang.invoke.MethodHandles;

import logging.Logger;

class DisconnectingState extends CallState implements CallStateHandler {
    /**
     * Resolves to "DisconnectingState", which getLogTag returns.
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * The only instance; handlers keep no per-call data.
     */
    private static final DisconnectingState INSTANCE = new DisconnectingState();

    /**
     * The disconnect is already requested, so a repeat is only logged.
     */
    @Override
    public PttConnection handleLocalDisconnect(PttConnection conn) {
        logIgnoredEvent("onLocalDisconnect", conn.getCallId());
        return conn;
    }

    @Override
    public PttConnection handleTelecomDisconnect(PttConnection conn) {
        logIgnoredEvent("onTelecomDisconnect", conn.getCallId());
        return conn;
    }

    /**
     * DISCONNECTED is set before endConnection runs with cause LOCAL, the same cause
     * DisconnectingNoTelecomState uses; null replaces the connection as the result.
     */
    @Override
    public PttConnection handleRemoteDisconnect(PttConnection conn) {
        Logger.log("PTT", TAG, "onRemoteDisconnect", "Call id = " + conn.getCallId());
        conn.moveToState("onRemoteDisconnect", PttConnection.ConnectionState.DISCONNECTED);
        conn.endConnection(new DisconnectCause(DisconnectCause.LOCAL));
        return null;
    }

    /**
     * Unlike DisconnectingNoTelecomState, this state does not act on a telecom new-call event.
     */
    @Override
    public PttConnection handleNewIncomingCall(PttConnection conn, int videoState) {
        logUnexpectedEvent("onTelecomNewIncomingCall", conn);
        return conn;
    }

    @Override
    public PttConnection handleLocalReject(PttConnection conn) {
        logUnexpectedEvent("onLocalReject", conn);
        return conn;
    }

    @Override
    public PttConnection handleLocalHold(PttConnection conn) {
        logUnexpectedEvent("onLocalHold", conn);
        return conn;
    }

    @Override
    public PttConnection handleLocalResume(PttConnection conn) {
        logUnexpectedEvent("onLocalResume", conn);
        return conn;
    }

    @Override
    public PttConnection handleLocalAnswer(PttConnection conn) {
        logUnexpectedEvent("onLocalAnswer", conn);
        return conn;
    }

    @Override
    public PttConnection handleRemoteConfirmed(PttConnection conn) {
        logUnexpectedEvent("onRemoteConfirmed", conn);
        return conn;
    }

    @Override
    public PttConnection handleNewOutgoingCall(PttConnection conn, int videoState) {
        logUnexpectedEvent("onTelecomNewOutgoingCall", conn);
        return conn;
    }

    /**
     * The tone end is ignored here; only DisconnectingWithToneState acts on it.
     */
    @Override
    public PttConnection handleEndDisconnectTone(PttConnection conn) {
        logIgnoredEvent("onEndDisconnectTone", conn.getCallId());
        return conn;
    }

    /**
     * Private, so getInstance always hands out INSTANCE.
     */
    private DisconnectingState() {
    }

    static DisconnectingState getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected String getStateName() {
        return "Disconnecting";
    }
}
