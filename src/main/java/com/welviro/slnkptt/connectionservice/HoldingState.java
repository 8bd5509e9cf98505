/*
 * Handles events for a held connection through one shared instance that keeps no per-call data. A
 * local resume moves it to RESUMING. Local or telecom disconnects move it to DISCONNECTING, which
 * then waits for a remote disconnect. A remote disconnect moves it to DISCONNECTED, ends it with
 * cause REMOTE and returns null. New-call events, reject, answer and remote confirmation are
 * logged as unexpected; a repeated hold and the tone end are logged as ignored.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.DisconnectCause;

import java.lang.invoke.MethodHandles;

import logging.Logger;

class HoldingState extends CallState implements CallStateHandler {
    /**
     * Resolves to "HoldingState", which getLogTag returns.
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * The only instance; handlers act only on conn.
     */
    private static final HoldingState INSTANCE = new HoldingState();

    /**
     * Only the state changes; the connection stays open until DisconnectingState receives a remote
     * disconnect.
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
     * Passes the resume to RESUMING; nothing on the connection itself is changed here.
     */
    @Override
    public PttConnection handleLocalResume(PttConnection conn) {
        Logger.log("PTT", TAG, "onLocalResume", "Call id = " + conn.getCallId() + " isInConference: ");
        conn.moveToState("onLocalResume", PttConnection.ConnectionState.RESUMING);
        return conn;
    }

    /**
     * The state becomes DISCONNECTED before endConnection runs with cause REMOTE, and null is
     * returned.
     */
    @Override
    public PttConnection handleRemoteDisconnect(PttConnection conn) {
        Logger.log("PTT", TAG, "onRemoteDisconnect", "Call id = " + conn.getCallId());
        conn.moveToState("onRemoteDisconnect", PttConnection.ConnectionState.DISCONNECTED);
        conn.endConnection(new DisconnectCause(DisconnectCause.REMOTE));
        return null;
    }

    /**
     * Unlike HoldingNoTelecomState, which moves to HOLDING on this event, this state only logs a
     * telecom new-call event.
     */
    @Override
    public PttConnection handleNewIncomingCall(PttConnection conn, int videoState) {
        logUnexpectedEvent("onTelecomNewIncomingCall", conn);
        return conn;
    }

    @Override
    public PttConnection handleNewOutgoingCall(PttConnection conn, int videoState) {
        logUnexpectedEvent("onTelecomNewOutgoingCall", conn);
        return conn;
    }

    @Override
    public PttConnection handleLocalReject(PttConnection conn) {
        logUnexpectedEvent("onLocalReject", conn);
        return conn;
    }

    /**
     * The call is already held, so another hold request is only logged.
     */
    @Override
    public PttConnection handleLocalHold(PttConnection conn) {
        logIgnoredEvent("onLocalHold", conn.getCallId());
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
    public PttConnection handleEndDisconnectTone(PttConnection conn) {
        logIgnoredEvent("onEndDisconnectTone", conn.getCallId());
        return conn;
    }

    /**
     * Private, so getInstance always hands out INSTANCE.
     */
    private HoldingState() {
    }

    static HoldingState getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected String getStateName() {
        return "Call Holding";
    }
}
