/*
 * Handles events for a call that is active without going through Telecom, as one singleton handler
 * that PttConnection.ConnectionState delegates to. Each handler receives the connection, may
 * change its Telecom status, and records the next state through moveToState. It returns the same
 * connection, or null once the call has been ended. New incoming or outgoing calls are made active
 * at once, and hold and disconnects move to the matching no-Telecom states. Confirmation, resume,
 * answer and reject are only logged.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.DisconnectCause;
import android.telecom.VideoProfile;

import java.lang.invoke.MethodHandles;

import logging.Logger;

class ActiveNoTelecomState extends CallState implements CallStateHandler {

   private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

   /**
    * One shared instance serves every connection, so the handlers keep no per-call data; all of it
    * lives in the PttConnection passed in.
    */
   private static final ActiveNoTelecomState INSTANCE = new ActiveNoTelecomState();

   private ActiveNoTelecomState() { }

   public static ActiveNoTelecomState getInstance() {
      return INSTANCE;
   }

   @Override
   protected String getLogTag() {
      return TAG;
   }

   @Override
   protected String getStateName() {
      return "Active";
   }

   @Override
   public PttConnection handleNewIncomingCall(PttConnection connection, int videoState) {
      Logger.info(
            "PTT", TAG, " Jordan onTelecomNewIncomingCall",
            "Call id = " + connection.getCallId() +
                  ", video state = " +
                  VideoProfile.videoStateToString(videoState));
      // The video state is stored and the connection set active before the transition, so it is
      // already active when its state reads ACTIVE. The target is ACTIVE, not ACTIVE_NO_TELECOM,
      // so later events go to the Telecom-backed active handler.
      connection.setVideoState(videoState);
      connection.setActive();
      connection.moveToState(" Jordan onTelecomNewIncomingCall", PttConnection.ConnectionState.ACTIVE);
      return connection;
   }

   @Override
   public PttConnection handleRemoteConfirmed(PttConnection connection) {
      logIgnoredEvent("onRemoteConfirmed", connection.getCallId());
      return connection;
   }

   @Override
   public PttConnection handleRemoteDisconnect(PttConnection connection) {
      Logger.info("PTT", TAG, "onRemoteDisconnect",
            "Call id = " + connection.getCallId());
      // The DISCONNECTED transition is recorded before endConnection, which cancels the timeout,
      // sets the REMOTE cause and destroys the connection; null is returned because no live
      // connection remains.
      connection.moveToState("onRemoteDisconnect", PttConnection.ConnectionState.DISCONNECTED);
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
      Logger.info("PTT", TAG, "onLocalHold",
            "Sending call hold for all calls " +
                  "including " + connection.getCallId() + " to SIP");

      // Only the state is changed here; the connection's Telecom status is left as it is.
      connection.moveToState("onLocalHold", PttConnection.ConnectionState.HOLDING_NO_TELECOM);
      return connection;
   }

   @Override
   public PttConnection handleLocalResume(PttConnection connection) {
      logIgnoredEvent("onLocalResume", connection.getCallId());
      return connection;
   }

   @Override
   public PttConnection handleLocalAnswer(PttConnection connection) {
      logIgnoredEvent("onLocalAnswer", connection.getCallId());
      return connection;
   }

   @Override
   public PttConnection handleLocalDisconnect(PttConnection connection) {
      Logger.info("PTT", TAG, "onLocalDisconnect",
            "Call id = " + connection.getCallId() + " isInConference: ");

      // Local and Telecom disconnects lead to the same DISCONNECTING_NO_TELECOM state without
      // ending the connection yet.
      connection.moveToState("onLocalDisconnect", PttConnection.ConnectionState.DISCONNECTING_NO_TELECOM);
      return connection;
   }

   @Override
   public PttConnection handleTelecomDisconnect(PttConnection connection) {
      Logger.info("PTT", TAG, "onTelecomDisconnect",
            "Call id = " + connection.getCallId() + " isInConference: ");

      connection.moveToState("onTelecomDisconnect", PttConnection.ConnectionState.DISCONNECTING_NO_TELECOM);
      return connection;
   }

   @Override
   public PttConnection handleNewOutgoingCall(PttConnection connection, int videoState) {
      Logger.info(
            "PTT", TAG, "Jordan onTelecomNewOutgoingCall",
            "Call id = " + connection.getCallId() +
                  ", video state = " +
                  VideoProfile.videoStateToString(videoState));
      connection.setVideoState(videoState);
      connection.setActive();
      connection.moveToState("Jordan onTelecomNewOutgoingCall", PttConnection.ConnectionState.ACTIVE);
      return connection;
   }

   @Override
   public PttConnection handleEndDisconnectTone(PttConnection connection){
      // The end of a disconnect tone has nothing to do in this state, so the connection is
      // returned unchanged and nothing is logged.
      return connection;
   }



}
