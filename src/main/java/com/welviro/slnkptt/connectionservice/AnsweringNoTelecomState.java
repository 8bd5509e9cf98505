/*
 * Handles call events for a connection in the Answering state through one shared instance that
 * keeps no per-call data. Every handler works only through the connection it is given. A telecom
 * incoming-call event records the video state, sets the connection ringing and moves it to
 * ANSWERING. Remote confirmation enables mute, activates the connection and moves it to
 * ACTIVE_NO_TELECOM. Local or telecom disconnects move it to DISCONNECTING_NO_TELECOM, and a
 * remote disconnect ends it and returns null; other events are only logged.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.DisconnectCause;
import android.telecom.VideoProfile;

import java.lang.invoke.MethodHandles;

import logging.Logger;

class AnsweringNoTelecomState extends CallState implements CallStateHandler {
    /**
     * Resolves to the simple class name, "AnsweringNoTelecomState", and getLogTag returns it to
     * the logging helpers.
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * The only instance, because the constructor is private, so handlers must not hold per-call
     * data in fields.
     */
    private static final AnsweringNoTelecomState INSTANCE = new AnsweringNoTelecomState();

    /**
     * Stores the video state and calls setRinging before moveToState, so the connection already
     * reports ringing when its state becomes ANSWERING.
     */
    @Override
    public PttConnection handleNewIncomingCall(PttConnection conn, int videoState) {
        Logger.log("PTT", TAG, "onTelecomNewIncomingCall", "Call id = " + conn.getCallId() + ", video state = " + VideoProfile.videoStateToString(videoState));
        conn.setVideoState(videoState);
        conn.setRinging();
        conn.moveToState("onTelecomNewIncomingCall", PttConnection.ConnectionState.ANSWERING);

        return conn;
    }

    @Override
    public PttConnection handleLocalReject(PttConnection conn) {
        logUnexpectedEvent("onLocalReject", conn);
        return conn;
    }

    /**
     * A bitwise OR adds CAPABILITY_MUTE and keeps every bit already set: a mask without mute gains
     * only that bit, and a mask that has it stays the same.
     */
    @Override
    public PttConnection handleRemoteConfirmed(PttConnection conn) {
        Logger.log("PTT", TAG, "onRemoteConfirmed", "Call id = " + conn.getCallId());
        conn.setConnectionCapabilities(conn.getConnectionCapabilities() | PttConnection.CAPABILITY_MUTE);
        conn.setActive();
        conn.moveToState("onRemoteConfirmed", PttConnection.ConnectionState.ACTIVE_NO_TELECOM);
        return conn;
    }

    /**
     * Moves to DISCONNECTED before endConnection runs with cause REMOTE, then returns null instead
     * of conn, so the caller must handle a null result.
     */
    @Override
    public PttConnection handleRemoteDisconnect(PttConnection conn) {
        Logger.log("PTT", TAG, "onRemoteDisconnect", "Call id = " + conn.getCallId());
        conn.moveToState("onRemoteDisconnect", PttConnection.ConnectionState.DISCONNECTED);
        conn.endConnection(new DisconnectCause(DisconnectCause.REMOTE));
        return null;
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

    /**
     * A repeated answer is logged as ignored rather than unexpected and changes nothing.
     */
    @Override
    public PttConnection handleLocalAnswer(PttConnection conn) {
        logIgnoredEvent("onLocalAnswer", conn.getCallId());
        return conn;
    }

    /**
     * Only the state changes here; the connection ends later, when DisconnectingNoTelecomState
     * receives a remote disconnect.
     */
    @Override
    public PttConnection handleLocalDisconnect(PttConnection conn) {
        Logger.log("PTT", TAG, "onLocalDisconnect", "Call id = " + conn.getCallId() + " isInConference: ");
        conn.moveToState("onLocalDisconnect", PttConnection.ConnectionState.DISCONNECTING_NO_TELECOM);
        return conn;
    }

    /**
     * A telecom disconnect takes the same path as a local one.
     */
    @Override
    public PttConnection handleTelecomDisconnect(PttConnection conn) {
        Logger.log("PTT", TAG, "onTelecomDisconnect", "Call id = " + conn.getCallId() + " isInConference: ");
        conn.moveToState("onTelecomDisconnect", PttConnection.ConnectionState.DISCONNECTING_NO_TELECOM);
        return conn;
    }

    @Override
    public PttConnection handleNewOutgoingCall(PttConnection conn, int videoState) {
        logUnexpectedEvent("onTelecomNewOutgoingCall", conn);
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
    private AnsweringNoTelecomState() {
    }

    static AnsweringNoTelecomState getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected String getStateName() {
        return "Answering";
    }
}
