/*
 * Handles events while a call is being answered and the remote side has yet to confirm, as a
 * singleton behind PttConnection.ConnectionState. Remote confirmation makes the call active and
 * tells PTTConnectionService that ringing is complete. A remote disconnect ends the connection,
 * and local or Telecom disconnects move to DISCONNECTING. A local hold is logged as unexpected but
 * still puts the call on hold.
 */
package com.welviro.slnkptt.connectionservice;

import android.telecom.Connection;
import android.telecom.DisconnectCause;

import java.lang.invoke.MethodHandles;

import logging.Logger;

class AnsweringState extends CallState implements CallStateHandler {

   private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

   private static final AnsweringState INSTANCE = new AnsweringState();

   private AnsweringState() { }

   static AnsweringState getInstance() {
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

   @Override
   public PttConnection handleNewIncomingCall(PttConnection connection, int videoState) {
      logUnexpectedEvent("onTelecomNewIncomingCall", connection);
      return connection;
   }

   @Override
   public PttConnection handleRemoteConfirmed(PttConnection connection) {
      Logger.info("PTT", TAG, "onRemoteConfirmed",
            "Call id = " + connection.getCallId());
      // OR-ing CAPABILITY_MUTE into the current capabilities keeps the bits already set, such as
      // CAPABILITY_SUPPORT_HOLD from the PttConnection constructor, rather than replacing them.
      connection.setConnectionCapabilities(
            connection.getConnectionCapabilities() | Connection.CAPABILITY_MUTE);
      // setActive and the move to ACTIVE come before releaseConnection, so the state already reads
      // ACTIVE when ringingComplete is reported.
      connection.setActive();
      connection.moveToState("onRemoteConfirmed", PttConnection.ConnectionState.ACTIVE);
      connection.releaseConnection();
      return connection;
   }

   @Override
   public PttConnection handleRemoteDisconnect(PttConnection connection) {
      Logger.info("PTT", TAG, "onRemoteDisconnect",
            "Call id = " + connection.getCallId());
      connection.moveToState("onRemoteDisconnect", PttConnection.ConnectionState.DISCONNECTED);
      connection.endConnection(new DisconnectCause(DisconnectCause.REMOTE));
      // null signals that the connection has been disconnected and destroyed.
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
      // Although logged as unexpected, the hold is still applied: mute is added to the
      // capabilities and the state moves to ON_HOLD.
      connection.setConnectionCapabilities(
            connection.getConnectionCapabilities() | Connection.CAPABILITY_MUTE);
      connection.moveToState("onLocalHold", PttConnection.ConnectionState.ON_HOLD);
      return connection;
   }

   @Override
   public PttConnection handleLocalResume(PttConnection connection) {
      logUnexpectedEvent("onLocalResume", connection);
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

      connection.moveToState("onLocalDisconnect", PttConnection.ConnectionState.DISCONNECTING);
      return connection;
   }

   @Override
   public PttConnection handleTelecomDisconnect(PttConnection connection) {
      Logger.info("PTT", TAG, "onTelecomDisconnect",
            "Call id = " + connection.getCallId() + " isInConference: ");
      // Local and Telecom disconnects share the DISCONNECTING target.
      connection.moveToState("onTelecomDisconnect", PttConnection.ConnectionState.DISCONNECTING);
      return connection;
   }

   @Override
   public PttConnection handleNewOutgoingCall(PttConnection connection, int videoState) {
      logUnexpectedEvent("onTelecomNewOutgoingCall", connection);
      return connection;
   }

   @Override
   public PttConnection handleEndDisconnectTone(PttConnection connection){
      // Unlike the two Active states, this state logs the end of the disconnect tone as ignored.
      logIgnoredEvent("onEndDisconnectTone", connection.getCallId());
      return connection;
   }


}
