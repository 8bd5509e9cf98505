/*
 * Handles events for a call that is active through Telecom, again as a stateless singleton behind
 * PttConnection.ConnectionState. A remote disconnect ends the connection directly, and a local
 * disconnect only moves to DISCONNECTING. A local hold and a Telecom disconnect both pick an audio
 * route and push it to PTTConnectionService, then report a user disconnect and a network
 * disconnect for the call. New calls, a local reject and other out-of-order events are logged as
 * ignored or unexpected and leave the state as it is.
 */
package com.welviro.slnkptt.connectionservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;

import com.welviro.slnkptt.PttJobService;
import com.welviro.slnkptt.utils.PttConfigHelper;

import java.lang.invoke.MethodHandles;

import logging.Logger;

class ActiveState extends CallState implements CallStateHandler {

   private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

   private static final ActiveState INSTANCE = new ActiveState();

   private ActiveState() { }

   public static ActiveState getInstance() {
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
      logUnexpectedEvent("onTelecomNewIncomingCall", connection);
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
      // Recording DISCONNECTED before endConnection keeps the transition in the history before the
      // connection is destroyed; null tells the caller the call is gone.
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

      Logger.info("PTT", TAG, "onLocalHold",
                  "Call id = " + connection.getCallId() + " isInConference: ");

        // BLUETOOTH SCO and WIRED_HEADSET checks
         final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

         // Route order: a connected Bluetooth headset profile wins whether or not a wired headset
         // is plugged in, then a wired headset, then the earpiece. For example, a plugged wired
         // headset with no headset profile connected gives ROUTE_WIRED_HEADSET, and a null adapter
         // skips both Bluetooth checks.
         final int newRoute;

         // BLUETOOTH SCO
         if(PttJobService.isWiredHeadsetPlugged() && bluetoothAdapter != null &&
               bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED) {
            newRoute = CallAudioState.ROUTE_BLUETOOTH;
         } else if(bluetoothAdapter != null && bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED) {
            newRoute = CallAudioState.ROUTE_BLUETOOTH;
         }

         // WIRED_HEADSET
         else if(PttJobService.isWiredHeadsetPlugged()) {
            newRoute = CallAudioState.ROUTE_WIRED_HEADSET;
         } else {
            newRoute = CallAudioState.ROUTE_EARPIECE;
         }

       // The chosen route is sent for this call id before the call is torn down by the two calls
       // below.
       PTTConnectionService.userChangeAudioRoute(connection.getCallId(), newRoute);

       // Hold is not supported while active. It ends this call, and the state is not changed here.
       PTTConnectionService.userDisconnect(connection.getCallId(), true);
       PTTConnectionService.networkDisconnected(connection.getCallId());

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
                  "Call id = " + connection.getCallId() + " InConference: ");

      // A local disconnect only records DISCONNECTING here; no route change or service call is
      // made.
      connection.moveToState("onLocalDisconnect", PttConnection.ConnectionState.DISCONNECTING);
      return connection;
   }

   @Override
   public PttConnection handleTelecomDisconnect(PttConnection connection) {
      Logger.info("PTT", TAG, "onTelecomDisconnect",
                  "Call id = " + connection.getCallId() + " isInConference: ");

      // BLUETOOTH SCO and WIRED_HEADSET checks
      final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

      // Same route choice as in handleLocalHold.
      final int newRoute;

      // BLUETOOTH SCO
      if(PttJobService.isWiredHeadsetPlugged() && bluetoothAdapter != null &&
            bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED) {
         newRoute = CallAudioState.ROUTE_BLUETOOTH;
      } else if(bluetoothAdapter != null && bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED) {
         newRoute = CallAudioState.ROUTE_BLUETOOTH;
      }

      // WIRED_HEADSET
      else if(PttJobService.isWiredHeadsetPlugged()) {
         newRoute = CallAudioState.ROUTE_WIRED_HEADSET;
      } else {
         newRoute = CallAudioState.ROUTE_EARPIECE;
      }

      PTTConnectionService.userChangeAudioRoute(connection.getCallId(), newRoute);


      // The call is then reported as user-disconnected and network-disconnected; this method does
      // not change the state field.
      PTTConnectionService.userDisconnect(connection.getCallId(), true);
      PTTConnectionService.networkDisconnected(connection.getCallId());

      // Among these handlers only this one sets the flag marking PTT as ignored because of a call,
      // so a Telecom disconnect differs from a local hold in this one effect.
      PttConfigHelper.getInstance().setPttIgnoredDueToCall(true);
      return connection;

   }

   @Override
   public PttConnection handleNewOutgoingCall(PttConnection connection, int videoState) {
      logUnexpectedEvent("onTelecomNewOutgoingCall", connection);
      return connection;
   }

   @Override
   public PttConnection handleEndDisconnectTone(PttConnection connection){
      // Nothing to do for the end of a disconnect tone; unlike other ignored events this one is
      // not logged.
      return connection;
   }



}
