/*
 * Handles events for a connection in the no-telecom disconnecting state through one shared
 * instance that keeps no per-call data. A remote disconnect finishes the teardown: it moves the
 * connection to DISCONNECTED, ends it with cause LOCAL and returns null. A telecom new-call event,
 * incoming or outgoing, records the video state, activates the connection and moves it to
 * DISCONNECTING. Repeated local or telecom disconnects and the tone end are logged as ignored;
 * other events are logged as unexpected and change nothing.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.DisconnectCause;
import android.telecom.VideoProfile;

import java.lang.invoke.MethodHandles;

import logging.Logger;

class DisconnectingNoTelecomState extends CallState implements CallStateHandler {
    /**
     * Resolves to "DisconnectingNoTelecomState", which getLogTag returns.
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * The only instance; all per-call data lives on conn.
     */
    private static final DisconnectingNoTelecomState INSTANCE = new DisconnectingNoTelecomState();

    /**
     * A teardown is already under way, so another disconnect request is only logged and the state
     * is kept.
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
     * The state moves first and endConnection follows with cause LOCAL, not the REMOTE used by the
     * pre-disconnect states on this event; null is returned.
     */
    @Override
    public PttConnection handleRemoteDisconnect(PttConnection conn) {
        Logger.log("PTT", TAG, "onRemoteDisconnect", "Call id = " + conn.getCallId());
        conn.moveToState("onRemoteDisconnect", PttConnection.ConnectionState.DISCONNECTED);
        conn.endConnection(new DisconnectCause(DisconnectCause.LOCAL));
        return null;
    }

    /**
     * Records the video state and activates the connection, then moves it to DISCONNECTING, so the
     * pending disconnect survives the telecom step and a later remote disconnect ends the call
     * there.
     */
    @Override
    public PttConnection handleNewIncomingCall(PttConnection conn, int videoState) {
        Logger.log("PTT", TAG, "Jordan onTelecomNewIncomingCall", "Call id = " + conn.getCallId() + ", video state = " + VideoProfile.videoStateToString(videoState));
        conn.setVideoState(videoState);
        conn.setActive();
        conn.moveToState("Jordan onTelecomNewIncomingCall", PttConnection.ConnectionState.DISCONNECTING);

        return conn;
    }

    /**
     * An outgoing call follows the same steps as the incoming case.
     */
    @Override
    public PttConnection handleNewOutgoingCall(PttConnection conn, int videoState) {
        Logger.log("PTT", TAG, "onTelecomNewOutgoingCall", "Call id = " + conn.getCallId() + ", video state = " + VideoProfile.videoStateToString(videoState));
        conn.setVideoState(videoState);
        conn.setActive();
        conn.moveToState("onTelecomNewOutgoingCall", PttConnection.ConnectionState.DISCONNECTING);

        return conn;
    }


    /**
     * Remote confirmation, reject, hold, resume and answer are logged as unexpected and leave the
     * connection as it is.
     */
    @Override
    public PttConnection handleRemoteConfirmed(PttConnection conn) {
        logUnexpectedEvent("onRemoteConfirmed", conn);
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
    public PttConnection handleEndDisconnectTone(PttConnection conn) {
        logIgnoredEvent("onEndDisconnectTone", conn.getCallId());
        return conn;
    }

    /**
     * Private, so getInstance always hands out INSTANCE.
     */
    private DisconnectingNoTelecomState() {
    }

    static DisconnectingNoTelecomState getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Uses the same display name as DisconnectingState; only the tag differs in logs.
     */
    @Override
    protected String getStateName() {
        return "Disconnecting";
    }
}
