/*
 * Handles call events for a connection in the Dialing state through one shared instance that keeps
 * no per-call data. Remote confirmation enables mute, activates the connection and moves it to
 * ACTIVE. A local or telecom disconnect moves it to DISCONNECTING, and a remote disconnect moves
 * it to DISCONNECTED, ends it and returns null. A repeated outgoing-call event and the tone end
 * are logged as ignored. Every other event is logged as unexpected and returns the connection
 * unchanged.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.DisconnectCause;

import java.lang.invoke.MethodHandles;

import logging.Logger;

class DialingState extends CallState implements CallStateHandler {
    /**
     * Resolves to "DialingState", the simple class name, which getLogTag returns.
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * The only instance; handlers keep no per-call data and act only on conn.
     */
    private static final DialingState INSTANCE = new DialingState();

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

    /**
     * Unlike the no-telecom answering path, a disconnect here goes to DISCONNECTING, and the
     * connection is ended only when that state receives a remote disconnect.
     */
    @Override
    public PttConnection handleLocalDisconnect(PttConnection conn) {
        Logger.log("PTT", TAG, "onLocalDisconnect", "Call id = " + conn.getCallId() + " isInConference: ");
        conn.moveToState("onLocalDisconnect", PttConnection.ConnectionState.DISCONNECTING);
        return conn;
    }

    @Override
    public PttConnection handleTelecomDisconnect(PttConnection conn) {
        Logger.log("PTT", TAG, "onTelecomDisconnect", "Call id = " + conn.getCallId() + " isInConference: ");
        conn.moveToState("onTelecomDisconnect", PttConnection.ConnectionState.DISCONNECTING);
        return conn;
    }

    /**
     * A second outgoing-call event is logged as ignored, so dialing carries on unchanged.
     */
    @Override
    public PttConnection handleNewOutgoingCall(PttConnection conn, int videoState) {
        logIgnoredEvent("onTelecomNewOutgoingCall", conn.getCallId());
        return conn;
    }

    /**
     * OR-ing in CAPABILITY_MUTE adds that bit and keeps any capability bits already set.
     */
    @Override
    public PttConnection handleRemoteConfirmed(PttConnection conn) {
        Logger.log("PTT", TAG, "onRemoteConfirmed", "Call id = " + conn.getCallId());
        conn.setConnectionCapabilities(conn.getConnectionCapabilities() | PttConnection.CAPABILITY_MUTE);
        conn.setActive();
        // Unlike AnsweringNoTelecomState, a confirmed dial goes to ACTIVE.
        conn.moveToState("onRemoteConfirmed", PttConnection.ConnectionState.ACTIVE);
        return conn;
    }

    /**
     * The state becomes DISCONNECTED before endConnection runs with cause REMOTE, and null is
     * returned in place of the connection.
     */
    @Override
    public PttConnection handleRemoteDisconnect(PttConnection conn) {
        Logger.log("PTT", TAG, "onRemoteDisconnect", "Call id = " + conn.getCallId());
        conn.moveToState("onRemoteDisconnect", PttConnection.ConnectionState.DISCONNECTED);
        conn.endConnection(new DisconnectCause(DisconnectCause.REMOTE));
        return null;
    }

    @Override
    public PttConnection handleEndDisconnectTone(PttConnection conn) {
        logIgnoredEvent("onEndDisconnectTone", conn.getCallId());
        return conn;
    }

    /**
     * Private, so getInstance always hands out INSTANCE.
     */
    private DialingState() {
    }

    static DialingState getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected String getStateName() {
        return "Dialing";
    }
}
