/*
 * Handles events while a resume is pending in a NO_TELECOM state. A telecom incoming or outgoing
 * call stores the video state, puts the connection on hold and moves to RESUMING, where the resume
 * continues. Local hold moves to HOLDING, and local or telecom disconnect to
 * DISCONNECTING_NO_TELECOM, each changing only the recorded state. A remote disconnect ends the
 * call with a remote cause and returns null. A repeated resume and the disconnect tone are
 * ignored; the remaining events are logged as unexpected.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.DisconnectCause;
import android.telecom.VideoProfile;

import java.lang.invoke.MethodHandles;

import logging.Logger;

/**
 * Stateless; the shared instance serves all connections.
 */
class ResumingNoTelecomState extends CallState implements CallStateHandler {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private static final ResumingNoTelecomState INSTANCE = new ResumingNoTelecomState();

    /**
     * getInstance is public here, while the held, initializing and rejecting states keep it
     * package-private.
     */
    public static ResumingNoTelecomState getInstance() {
        return INSTANCE;
    }

    @Override
    public PttConnection handleNewIncomingCall(PttConnection connection, int videoState) {
        Logger.log("PTT", TAG, "onTelecomNewIncomingCall", "Call id = " + connection.getCallId() + ", video state = " + VideoProfile.videoStateToString(videoState));

        connection.setVideoState(videoState);
        // The connection is reported as held, not active, because the resume has not finished yet.
        connection.setOnHold();
        connection.moveToState("onTelecomNewIncomingCall", PttConnection.ConnectionState.RESUMING);

        return connection;
    }

    @Override
    public PttConnection handleRemoteConfirmed(PttConnection connection) {
        logUnexpectedEvent("onRemoteConfirmed", connection);

        return connection;
    }

    @Override
    public PttConnection handleRemoteDisconnect(PttConnection connection) {
        Logger.log("PTT", TAG, "onRemoteDisconnect", "Call id = " + connection.getCallId());

        connection.moveToState("onRemoteDisconnect", PttConnection.ConnectionState.DISCONNECTED);
        // The state is set to DISCONNECTED first; null then tells the caller the call has ended.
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
        // The log line carries no call id detail.
        Logger.log("PTT", TAG, "onLocalHold", null);

        // The target is HOLDING, a state without the NO_TELECOM suffix.
        connection.moveToState("onLocalHold", PttConnection.ConnectionState.HOLDING);

        return connection;
    }

    @Override
    public PttConnection handleLocalResume(PttConnection connection) {
        // A second resume changes nothing, because one is already pending.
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

        // Only the recorded state changes; ending the call is left to DISCONNECTING_NO_TELECOM.
        connection.moveToState("onLocalDisconnect", PttConnection.ConnectionState.DISCONNECTING_NO_TELECOM);

        return connection;
    }

    @Override
    public PttConnection handleTelecomDisconnect(PttConnection connection) {
        Logger.log("PTT", TAG, "onTelecomDisconnect", "Call id = " + connection.getCallId() + " isInConference: ");

        // Same path as a local disconnect.
        connection.moveToState("onTelecomDisconnect", PttConnection.ConnectionState.DISCONNECTING_NO_TELECOM);

        return connection;
    }

    @Override
    public PttConnection handleNewOutgoingCall(PttConnection connection, int videoState) {
        Logger.log("PTT", TAG, "onTelecomNewOutgoingCall", "Call id = " + connection.getCallId() + ", video state = " + VideoProfile.videoStateToString(videoState));

        connection.setVideoState(videoState);
        // The outgoing path mirrors the incoming one: hold, then RESUMING.
        connection.setOnHold();
        connection.moveToState("onTelecomNewOutgoingCall", PttConnection.ConnectionState.RESUMING);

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
