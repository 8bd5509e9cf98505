/*
 * Starts a call from its initializing state. A telecom incoming call stores the video state,
 * starts the connection's timer, rings and moves to RINGING; a telecom outgoing call dials, moves
 * to DIALING and at once reports network confirmation for the call id through
 * PTTConnectionService. Other events lead to NO_TELECOM states: remote confirm to
 * ACTIVE_NO_TELECOM, and local reject, answer and disconnect to REJECTING_, ANSWERING_ and
 * DISCONNECTING_NO_TELECOM. A remote disconnect ends the call and returns null, while hold and
 * resume are unexpected and the disconnect tone is ignored.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.VideoProfile;

import java.lang.invoke.MethodHandles;

import logging.Logger;

/**
 * Stateless singleton; each connection's data is read from and written to the PttConnection passed
 * to each handler.
 */
class InitializingState extends CallState implements CallStateHandler {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private static final InitializingState INSTANCE = new InitializingState();

    private InitializingState() {
    }

    static InitializingState getInstance() {
        return INSTANCE;
    }

    @Override
    public PttConnection handleNewIncomingCall(PttConnection connection, int videoState) {
        Logger.log("PTT", TAG, "onTelecomNewIncomingCall", "Call id = " + connection.getCallId() + ", video state = " + VideoProfile.videoStateToString(videoState));

        connection.setVideoState(videoState);
        // The timer is started only on this incoming path; the outgoing path below does not start
        // it.
        connection.startTimer();
        // Ringing is set before the state moves, so RINGING is recorded only after telecom has
        // been told the call rings.
        connection.setRinging();
        connection.moveToState("onTelecomNewIncomingCall", PttConnection.ConnectionState.RINGING);

        return connection;
    }

    @Override
    public PttConnection handleRemoteConfirmed(PttConnection connection) {
        Logger.log("PTT", TAG, "onRemoteConfirmed", "Call id = " + connection.getCallId());

        // OR keeps the existing capabilities and adds mute.
        connection.setConnectionCapabilities(connection.getConnectionCapabilities() | Connection.CAPABILITY_MUTE);
        connection.setActive();
        // The connection is made active, but the recorded state is ACTIVE_NO_TELECOM rather than
        // ACTIVE, because no telecom call event has arrived yet.
        connection.moveToState("onRemoteConfirmed", PttConnection.ConnectionState.ACTIVE_NO_TELECOM);

        return connection;
    }

    @Override
    public PttConnection handleRemoteDisconnect(PttConnection connection) {
        Logger.log("PTT", TAG, "onRemoteDisconnect", "Call id = " + connection.getCallId());

        // DISCONNECTED is recorded before the call is ended with a remote cause; null is then
        // returned to show it has ended.
        connection.moveToState("onRemoteDisconnect", PttConnection.ConnectionState.DISCONNECTED);
        connection.endConnection(new DisconnectCause(DisconnectCause.REMOTE));

        return null;
    }

    @Override
    public PttConnection handleLocalReject(PttConnection connection) {
        Logger.log("PTT", TAG, "onLocalReject", "Call id = " + connection.getCallId());

        // Only the recorded state changes; the reject is left to the REJECTING_NO_TELECOM state,
        // which completes it when the telecom incoming call event arrives.
        connection.moveToState("onLocalReject", PttConnection.ConnectionState.REJECTING_NO_TELECOM);

        return connection;
    }

    @Override
    public PttConnection handleLocalHold(PttConnection connection) {
        logUnexpectedEvent("onLocalHold", connection);

        return connection;
    }

    @Override
    public PttConnection handleLocalResume(PttConnection connection) {
        logUnexpectedEvent("onLocalResume", connection);

        return connection;
    }

    @Override
    public PttConnection handleLocalAnswer(PttConnection connection) {
        Logger.log("PTT", TAG, "onLocalAnswer", "Call id = " + connection.getCallId());

        // The answer is only recorded; the connection is not made active here.
        connection.moveToState("onLocalAnswer", PttConnection.ConnectionState.ANSWERING_NO_TELECOM);

        return connection;
    }

    @Override
    public PttConnection handleLocalDisconnect(PttConnection connection) {
        Logger.log("PTT", TAG, "onLocalDisconnect", "Call id = " + connection.getCallId() + " isInConference: ");

        connection.moveToState("onLocalDisconnect", PttConnection.ConnectionState.DISCONNECTING_NO_TELECOM);

        return connection;
    }

    @Override
    public PttConnection handleTelecomDisconnect(PttConnection connection) {
        Logger.log("PTT", TAG, "onTelecomDisconnect", "Call id = " + connection.getCallId() + " isInConference: ");

        // A telecom disconnect shares the local disconnect path.
        connection.moveToState("onTelecomDisconnect", PttConnection.ConnectionState.DISCONNECTING_NO_TELECOM);

        return connection;
    }

    @Override
    public PttConnection handleNewOutgoingCall(PttConnection connection, int videoState) {
        Logger.log("PTT", TAG, "onTelecomNewOutgoingCall", "Call id = " + connection.getCallId() + ", video state = " + VideoProfile.videoStateToString(videoState));

        // The video state is stored before dialing, so the connection carries it once it is
        // reported as dialing.
        connection.setVideoState(videoState);
        connection.setDialing();
        connection.moveToState("onTelecomNewOutgoingCall", PttConnection.ConnectionState.DIALING);
        // Network confirmation is signalled right after entering DIALING, for this call.
        PTTConnectionService.networkConfirmed(connection.getCallId());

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
        // Display name used by the shared logging in CallState.
        return "Initializing";
    }
}
