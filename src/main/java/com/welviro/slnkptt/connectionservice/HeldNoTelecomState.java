/*
 * Handles call events for a held call that is still in a NO_TELECOM state. A telecom new incoming
 * or outgoing call stores the video state, puts the connection on hold and moves it to ON_HOLD,
 * the state without the NO_TELECOM suffix. A remote confirm adds mute, makes the connection active
 * and moves it to ACTIVE. Local resume and local or telecom disconnect only record
 * RESUMING_NO_TELECOM or DISCONNECTING_NO_TELECOM. A remote disconnect ends the call and returns
 * null, while reject, hold, answer and the disconnect tone are logged as unexpected or ignored.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.VideoProfile;

import java.lang.invoke.MethodHandles;

import logging.Logger;

/**
 * The class holds no instance fields, so one shared instance can serve every connection; all
 * per-call data lives on the PttConnection passed in.
 */
class HeldNoTelecomState extends CallState implements CallStateHandler {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Created once when the class loads and handed out by getInstance; the private constructor
     * stops any second instance.
     */
    private static final HeldNoTelecomState INSTANCE = new HeldNoTelecomState();

    private HeldNoTelecomState() {
    }

    static HeldNoTelecomState getInstance() {
        return INSTANCE;
    }

    @Override
    public PttConnection handleNewIncomingCall(PttConnection connection, int videoState) {
        Logger.log("PTT", TAG, "onTelecomNewIncomingCall", "Call id = " + connection.getCallId() + ", video state = " + VideoProfile.videoStateToString(videoState));

        // The video state is stored before the hold, so the connection already carries it when
        // telecom is told the call is held.
        connection.setVideoState(videoState);
        connection.setOnHold();
        connection.moveToState("onTelecomNewIncomingCall", PttConnection.ConnectionState.ON_HOLD);

        return connection;
    }

    @Override
    public PttConnection handleRemoteConfirmed(PttConnection connection) {
        Logger.log("PTT", TAG, "onRemoteConfirmed", "Call id = " + connection.getCallId());

        // OR-ing keeps every capability already set and only adds mute; a connection that had none
        // ends up with mute alone.
        connection.setConnectionCapabilities(connection.getConnectionCapabilities() | Connection.CAPABILITY_MUTE);
        connection.setActive();
        connection.moveToState("onRemoteConfirmed", PttConnection.ConnectionState.ACTIVE);

        return connection;
    }

    @Override
    public PttConnection handleRemoteDisconnect(PttConnection connection) {
        Logger.log("PTT", TAG, "onRemoteDisconnect", "Call id = " + connection.getCallId());

        // DISCONNECTED is recorded first, so it is already in place while endConnection runs.
        connection.moveToState("onRemoteDisconnect", PttConnection.ConnectionState.DISCONNECTED);
        connection.endConnection(new DisconnectCause(DisconnectCause.REMOTE));

        // Null tells the caller the connection has been ended; every remote disconnect handler
        // shown returns null and no other handler does.
        return null;
    }

    @Override
    public PttConnection handleLocalReject(PttConnection connection) {
        logUnexpectedEvent("onLocalReject", connection);

        return connection;
    }

    @Override
    public PttConnection handleLocalHold(PttConnection connection) {
        logUnexpectedEvent("onLocalHold", connection);

        return connection;
    }

    @Override
    public PttConnection handleLocalResume(PttConnection connection) {
        Logger.log("PTT", TAG, "onLocalResume", "Call id = " + connection.getCallId() + " isInConference: ");

        // Only the recorded state changes here; nothing is sent to telecom, and the connection
        // stays on hold.
        connection.moveToState("onLocalResume", PttConnection.ConnectionState.RESUMING_NO_TELECOM);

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

        // Disconnect is not carried out here; the DISCONNECTING_NO_TELECOM state decides what
        // happens next.
        connection.moveToState("onLocalDisconnect", PttConnection.ConnectionState.DISCONNECTING_NO_TELECOM);

        return connection;
    }

    @Override
    public PttConnection handleTelecomDisconnect(PttConnection connection) {
        Logger.log("PTT", TAG, "onTelecomDisconnect", "Call id = " + connection.getCallId() + " isInConference: ");

        // A telecom disconnect takes the same path as a local one.
        connection.moveToState("onTelecomDisconnect", PttConnection.ConnectionState.DISCONNECTING_NO_TELECOM);

        return connection;
    }

    @Override
    public PttConnection handleNewOutgoingCall(PttConnection connection, int videoState) {
        Logger.log("PTT", TAG, "onTelecomNewOutgoingCall", "Call id = " + connection.getCallId() + ", video state = " + VideoProfile.videoStateToString(videoState));

        // The outgoing path matches the incoming one: both end in ON_HOLD rather than dialing,
        // because the call is already held.
        connection.setVideoState(videoState);
        connection.setOnHold();
        connection.moveToState("onTelecomNewOutgoingCall", PttConnection.ConnectionState.ON_HOLD);

        return connection;
    }

    @Override
    public PttConnection handleEndDisconnectTone(PttConnection connection) {
        // Ignored events are logged with the call id only, while unexpected ones pass the whole
        // connection to the logger.
        logIgnoredEvent("onEndDisconnectTone", connection.getCallId());

        return connection;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected String getStateName() {
        // HeldState uses the same name, so log lines read through this name do not tell the two
        // held states apart.
        return "Call Held";
    }
}
