/*
 * Handles events for a held connection on the no-telecom path through one shared instance that
 * keeps no per-call data. A local resume moves it to RESUMING_NO_TELECOM, and local or telecom
 * disconnects move it to DISCONNECTING_NO_TELECOM. A remote disconnect moves it to DISCONNECTED,
 * ends it with cause REMOTE and returns null. A telecom new-call event, incoming or outgoing,
 * records the video state, activates the connection and moves it to HOLDING. A repeated hold and
 * the tone end are logged as ignored, and other events as unexpected.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.DisconnectCause;
import android.telecom.VideoProfile;

import java.lang.invoke.MethodHandles;

import logging.Logger;

class HoldingNoTelecomState extends CallState implements CallStateHandler {
    /**
     * Resolves to "HoldingNoTelecomState", which getLogTag returns.
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * The only instance; handlers keep no per-call data.
     */
    private static final HoldingNoTelecomState INSTANCE = new HoldingNoTelecomState();

    /**
     * Goes to the no-telecom disconnecting state, where a later remote disconnect ends the
     * connection with cause LOCAL.
     */
    @Override
    public PttConnection handleLocalDisconnect(PttConnection conn) {
        Logger.log("PTT", TAG, "onLocalDisconnect", "Call id = " + conn.getCallId() + " isInConference: ");
        conn.moveToState("onLocalDisconnect", PttConnection.ConnectionState.DISCONNECTING_NO_TELECOM);
        return conn;
    }

    @Override
    public PttConnection handleTelecomDisconnect(PttConnection conn) {
        Logger.log("PTT", TAG, "onTelecomDisconnect", "Call id = " + conn.getCallId() + " isInConference: ");
        conn.moveToState("onTelecomDisconnect", PttConnection.ConnectionState.DISCONNECTING_NO_TELECOM);
        return conn;
    }

    /**
     * Resume changes only the state; the connection is not made active here.
     */
    @Override
    public PttConnection handleLocalResume(PttConnection conn) {
        Logger.log("PTT", TAG, "onLocalResume", "Call id = " + conn.getCallId() + " isInConference: ");
        conn.moveToState("onLocalResume", PttConnection.ConnectionState.RESUMING_NO_TELECOM);
        return conn;
    }

    /**
     * The far end disconnected while the call was held, so the cause is REMOTE; the state moves
     * first and null is returned.
     */
    @Override
    public PttConnection handleRemoteDisconnect(PttConnection conn) {
        Logger.log("PTT", TAG, "onRemoteDisconnect", "Call id = " + conn.getCallId());
        conn.moveToState("onRemoteDisconnect", PttConnection.ConnectionState.DISCONNECTED);
        conn.endConnection(new DisconnectCause(DisconnectCause.REMOTE));
        return null;
    }

    /**
     * setActive runs before the move to HOLDING, so the connection is already active when
     * HoldingState takes over its resume and disconnect events.
     */
    @Override
    public PttConnection handleNewIncomingCall(PttConnection conn, int videoState) {
        Logger.log("PTT", TAG, "Jordan onTelecomNewIncomingCall", "Call id = " + conn.getCallId() + ", video state = " + VideoProfile.videoStateToString(videoState));
        conn.setVideoState(videoState);
        conn.setActive();
        conn.moveToState("Jordan onTelecomNewIncomingCall", PttConnection.ConnectionState.HOLDING);
        return conn;
    }

    /**
     * An outgoing call follows the same steps as the incoming case and also ends in HOLDING.
     */
    @Override
    public PttConnection handleNewOutgoingCall(PttConnection conn, int videoState) {
        Logger.log("PTT", TAG, "onTelecomNewOutgoingCall", "Call id = " + conn.getCallId() + ", video state = " + VideoProfile.videoStateToString(videoState));
        conn.setVideoState(videoState);
        conn.setActive();
        conn.moveToState("onTelecomNewOutgoingCall", PttConnection.ConnectionState.HOLDING);
        return conn;
    }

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
    public PttConnection handleEndDisconnectTone(PttConnection conn) {
        logIgnoredEvent("onEndDisconnectTone", conn.getCallId());
        return conn;
    }

    /**
     * Private, so getInstance always hands out INSTANCE.
     */
    private HoldingNoTelecomState() {
    }

    static HoldingNoTelecomState getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Uses the same display name as HoldingState; the tag tells the two apart in logs.
     */
    @Override
    protected String getStateName() {
        return "Call Holding";
    }
}
