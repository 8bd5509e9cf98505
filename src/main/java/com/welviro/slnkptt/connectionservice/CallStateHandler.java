/*
 * Declares one handler per call event: telecom new incoming and outgoing calls, remote confirm and
 * disconnect, local reject, hold, resume, answer and disconnect, telecom disconnect, and the end
 * of the disconnect tone. Each handler receives the connection and returns a PttConnection to its
 * caller.
 */
package com.welviro.slnkptt.connectionservice;

interface CallStateHandler {
    /**
     * videoState is the telecom video profile value, which the implementations shown store on the
     * connection.
     */
    PttConnection handleNewIncomingCall(PttConnection connection, int videoState);

    PttConnection handleRemoteConfirmed(PttConnection connection);

    PttConnection handleRemoteDisconnect(PttConnection connection);

    PttConnection handleLocalReject(PttConnection connection);

    PttConnection handleLocalHold(PttConnection connection);

    PttConnection handleLocalResume(PttConnection connection);

    PttConnection handleLocalAnswer(PttConnection connection);

    PttConnection handleLocalDisconnect(PttConnection connection);

    PttConnection handleTelecomDisconnect(PttConnection connection);

    PttConnection handleNewOutgoingCall(PttConnection connection, int videoState);

    PttConnection handleEndDisconnectTone(PttConnection connection);

}
