/*
 * Handles events for a connection that is disconnecting while a tone plays. Disconnect and
 * new-call events are logged as ignored, while reject, hold, resume, answer and remote
 * confirmation are logged as unexpected. None of these changes the connection, so nothing cuts the
 * tone short, and the connection stays in this state until the tone-end event finishes it and
 * returns null.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.DisconnectCause;

import java.lang.invoke.MethodHandles;

import logging.Logger;

/**
 * Tone-playing disconnect handler, a shared singleton. Only the end of the tone changes state and
 * ends the connection; every other event returns it unchanged.
 */
class DisconnectingWithToneState extends CallState implements CallStateHandler {
    /**
     * Resolves to "DisconnectingWithToneState", which getLogTag returns.
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * The only instance; handlers act only through conn.
     */
    private static final DisconnectingWithToneState INSTANCE = new DisconnectingWithToneState();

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
     * Even a remote disconnect waits for the tone: it is only logged, and the connection ends
     * later on the tone-end event.
     */
    @Override
    public PttConnection handleRemoteDisconnect(PttConnection conn) {
        logIgnoredEvent("onRemoteDisconnect", conn.getCallId());
        return conn;
    }

    /**
     * Telecom new-call events are ignored rather than flagged, so the connection stays in this
     * state.
     */
    @Override
    public PttConnection handleNewIncomingCall(PttConnection conn, int videoState) {
        logIgnoredEvent("onTelecomNewIncomingCall", conn.getCallId());
        return conn;
    }

    @Override
    public PttConnection handleNewOutgoingCall(PttConnection conn, int videoState) {
        logIgnoredEvent("onTelecomNewOutgoingCall", conn.getCallId());
        return conn;
    }

    /**
     * These events are logged as unexpected, which is stronger than ignored, but they still change
     * nothing.
     */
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

    /**
     * The end of the tone ends the connection with cause LOCAL, since the teardown began on this
     * side.
     */
    @Override
    public PttConnection handleEndDisconnectTone(PttConnection conn) {
        Logger.log("PTT", TAG, "onEndDisconnectTone", "Call id = " + conn.getCallId());
        // The state becomes DISCONNECTED before endConnection runs, and null is returned in place
        // of the connection.
        conn.moveToState("onEndDisconnectTone", PttConnection.ConnectionState.DISCONNECTED);
        conn.endConnection(new DisconnectCause(DisconnectCause.LOCAL));
        return null;
    }

    /**
     * Private, so getInstance always hands out INSTANCE.
     */
    private DisconnectingWithToneState() {
    }

    static DisconnectingWithToneState getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected String getStateName() {
        return "Disconnecting With Tone";
    }
}
