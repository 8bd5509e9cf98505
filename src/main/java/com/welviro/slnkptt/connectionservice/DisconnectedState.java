/*
 * Handles events that reach a connection already in the Disconnected state through one shared
 * instance that keeps no per-call data. Every handler returns null, and none calls moveToState.
 * New-call, confirm, reject, hold, resume and answer events mark the connection disconnected with
 * cause UNKNOWN and then destroy it. Local, remote and telecom disconnects go through
 * endConnection instead. The end of the disconnect tone is only logged.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.DisconnectCause;
import android.telecom.VideoProfile;

import java.lang.invoke.MethodHandles;

import logging.Logger;

class DisconnectedState extends CallState implements CallStateHandler {
    /**
     * Resolves to "DisconnectedState", which getLogTag returns.
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * The only instance; handlers act only on the connection passed in.
     */
    private static final DisconnectedState INSTANCE = new DisconnectedState();

    /**
     * The video state is recorded, then setDisconnected runs before destroy, so no call proceeds
     * from this state and null is returned.
     */
    @Override
    public PttConnection handleNewOutgoingCall(PttConnection conn, int videoState) {
        Logger.log("PTT", TAG, "onTelecomNewOutgoingCall", "Call id = " + conn.getCallId() + ", video state = " + VideoProfile.videoStateToString(videoState));
        conn.setVideoState(videoState);
        conn.setDisconnected(new DisconnectCause(DisconnectCause.UNKNOWN));
        conn.destroy();
        return null;
    }

    /**
     * The incoming case follows the same steps as the outgoing one.
     */
    @Override
    public PttConnection handleNewIncomingCall(PttConnection conn, int videoState) {
        Logger.log("PTT", TAG, "onTelecomNewIncomingCall", "Call id = " + conn.getCallId() + ", video state = " + VideoProfile.videoStateToString(videoState));
        conn.setVideoState(videoState);
        conn.setDisconnected(new DisconnectCause(DisconnectCause.UNKNOWN));
        conn.destroy();
        return null;
    }

    /**
     * Logged as unexpected, then closed with cause UNKNOWN; setDisconnected always comes before
     * destroy in these closing handlers.
     */
    @Override
    public PttConnection handleRemoteConfirmed(PttConnection conn) {
        logUnexpectedEvent("onRemoteConfirmed", conn);
        conn.setDisconnected(new DisconnectCause(DisconnectCause.UNKNOWN));
        conn.destroy();
        return null;
    }

    /**
     * The one handler here that neither closes nor ends the connection, yet it still returns null
     * rather than conn.
     */
    @Override
    public PttConnection handleEndDisconnectTone(PttConnection conn) {
        logIgnoredEvent("onEndDisconnectTone", conn.getCallId());
        return null;
    }

    /**
     * A reject is logged as ignored, but it still closes and destroys the connection, as the
     * unexpected events do.
     */
    @Override
    public PttConnection handleLocalReject(PttConnection conn) {
        logIgnoredEvent("onLocalReject", conn.getCallId());
        conn.setDisconnected(new DisconnectCause(DisconnectCause.UNKNOWN));
        conn.destroy();
        return null;
    }

    @Override
    public PttConnection handleLocalHold(PttConnection conn) {
        logUnexpectedEvent("onLocalHold", conn);
        conn.setDisconnected(new DisconnectCause(DisconnectCause.UNKNOWN));
        conn.destroy();
        return null;
    }

    @Override
    public PttConnection handleLocalResume(PttConnection conn) {
        logUnexpectedEvent("onLocalResume", conn);
        conn.setDisconnected(new DisconnectCause(DisconnectCause.UNKNOWN));
        conn.destroy();
        return null;
    }

    @Override
    public PttConnection handleLocalAnswer(PttConnection conn) {
        logUnexpectedEvent("onLocalAnswer", conn);
        conn.setDisconnected(new DisconnectCause(DisconnectCause.UNKNOWN));
        conn.destroy();
        return null;
    }

    /**
     * Disconnect events call endConnection instead of setDisconnected and destroy, and leave the
     * state as it is, DISCONNECTED.
     */
    @Override
    public PttConnection handleRemoteDisconnect(PttConnection conn) {
        logIgnoredEvent("onRemoteDisconnect", conn.getCallId());
        conn.endConnection(new DisconnectCause(DisconnectCause.REMOTE));
        return null;
    }

    @Override
    public PttConnection handleLocalDisconnect(PttConnection conn) {
        logIgnoredEvent("onLocalDisconnect", conn.getCallId());
        conn.endConnection(new DisconnectCause(DisconnectCause.REMOTE));
        return null;
    }

    /**
     * A telecom disconnect ends the connection with cause LOCAL.
     */
    @Override
    public PttConnection handleTelecomDisconnect(PttConnection conn) {
        logIgnoredEvent("onTelecomDisconnect", conn.getCallId());
        conn.endConnection(new DisconnectCause(DisconnectCause.LOCAL));
        return null;
    }

    /**
     * Private, so getInstance always hands out INSTANCE.
     */
    private DisconnectedState() {
    }

    static DisconnectedState getInstance() {
        return INSTANCE;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected String getStateName() {
        return "Disconnected";
    }
}
