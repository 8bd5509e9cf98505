/*
 * Represents one self-managed Telecom call and routes each of its events through a per-call state
 * machine. Telecom callbacks such as onAnswer, onHold and onDisconnect, and package methods such
 * as handleIncomingCall or markAnswered, log and then dispatch to the current ConnectionState.
 * That constant forwards to a singleton handler, which acts on this connection and calls
 * moveToState to append a Transition and replace the state. The transition list, the state field
 * and a 90-second reject timer are per connection. PTTConnectionService is called directly for
 * answers, rejects, disconnects and audio routes.
 */
package com.welviro.slnkptt.connectionservice;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import com.welviro.slnkptt.PTT;

import java.lang.invoke.MethodHandles;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import ptt.handlers.WaitingToneController;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import logging.Logger;

public class PttConnection extends Connection {

   private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
   /**
    * Fixed identifier passed in every call to PTTConnectionService for this connection.
    */
   private final int callId;
   /**
    * Append-only record of state changes, read back by getTransitionHistory for error logs.
    */
   private final List<Transition> transitions = new LinkedList<>();
   /**
    * Current state; the constructor sets it to INITIALIZING, and afterwards only moveToState
    * changes it.
    */
   private ConnectionState state;
   /**
    * A single timer per connection. It is started only through startTimer and cancelled on answer,
    * reject or the end of the connection, so a later answer stops the automatic reject.
    */
   private final ConnectTimeoutTimer timer = new ConnectTimeoutTimer();

   /**
    * The connection is marked self-managed, offered hold support and shown with the caller's name;
    * handlers that add capabilities OR into these bits so hold support stays set.
    */
   PttConnection(final int callId, final String callerName) {
      this.callId = callId;
      setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
      setConnectionCapabilities(CAPABILITY_SUPPORT_HOLD);
      setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED);
      state = ConnectionState.INITIALIZING;
   }

   void changeAudioRoute(int audioRoute) {
      Logger.debug("PTT", TAG, "changeAudioRoute", "Device = " + CallAudioState.audioRouteToString(audioRoute));
      Logger.info("PTT", TAG, "changeAudioRoute", " TELECOM : " + "changeAudioRoute");
      setAudioRoute(audioRoute);
   }

   /**
    * The timer is cancelled first so it cannot reject a call that is already ending, then the
    * cause is set before destroy releases the connection.
    */
   void endConnection(DisconnectCause cause) {
      Logger.info("PTT", TAG, "endConnection", "cause" + cause.toString());
      timer.cancel();
      setDisconnected(cause);
      destroy();
   }

   List<String> getTransitionHistory() {
      // The history reads oldest transition first.
      return transitions
            .stream()
            .map(Transition::toString)
            .collect(Collectors.toList());
   }

   /**
    * The transition is recorded before the field changes, so it holds the old state; for example,
    * AnsweringState on confirmation logs "onRemoteConfirmed: Answering -> Active".
    */
   void moveToState(final String event, final ConnectionState newState) {
      Logger.debug("PTT", TAG, "moveToState",
            "TELECOM" + " Moving from " +
                  state.toString() + " to " + newState.toString());
      transitions.add(new Transition(event, state, newState));
      state = newState;
   }

   /**
    * Returns what the current state's handler returns: this connection, or null where a handler
    * has ended it.
    */
   PttConnection startOutgoingCall(int videoState) {
      Logger.debug("PTT", TAG, "onTelecomNewOutgoingCall", "Call id = " + callId);
      Logger.info("PTT", TAG, "onDialing", " TELECOM : onDialing");
      return state.handleNewOutgoingCall(this, videoState);
   }

   public PttConnection handleEndDisconnectTone() {
      Logger.debug("PTT", TAG, "onEndDisconnectTone", "Call id = " + callId);
      Logger.info("PTT", TAG, "onEndDisconnectTone", " TELECOM : onEndDisconnectTone");
      return state.handleEndDisconnectTone(this);
   }

   /**
    * Unlike onAnswer, this path makes no broadcast or service call; it only stops the timer and
    * dispatches.
    */
   public PttConnection handleLocalAnswer() {
      Logger.debug("PTT", TAG, "onLocalAnswer", "Call id = " + callId);
      Logger.info("PTT", TAG, "onLocalAnswer", " TELECOM : onLocalAnswer");
      timer.cancel();
      return state.handleLocalAnswer(this);
   }

   public PttConnection handleLocalReject() {
      Logger.debug("PTT", TAG, "onLocalReject", "Call id = " + callId);
      Logger.info("PTT", TAG, "onLocalReject", " TELECOM : onLocalReject");
      timer.cancel();
      PTT.getInstance().getNotificationHelper().cancelNotification(33284);
      return state.handleLocalReject(this);
   }

   PttConnection handleRemoteDisconnect() {
      Logger.debug("PTT", TAG, "onRemoteDisconnect", "Call id = " + callId);
      Logger.info("PTT", TAG, "onRemoteDisconnect", " TELECOM : onRemoteDisconnect");
      return state.handleRemoteDisconnect(this);
   }

   PttConnection handleIncomingCall(int videoState) {
      Logger.debug("PTT", TAG, "onTelecomNewIncomingCall", "Call id = " + callId);
      Logger.info("PTT", TAG, "onRinging", " TELECOM : onRinging");
      return state.handleNewIncomingCall(this, videoState);
   }

   /**
    * The disconnect broadcast, carrying channelState, goes out before dispatch and in every state,
    * even in states whose handler only logs the event.
    */
   PttConnection handleLocalDisconnect(boolean channelState) {
      Logger.debug("PTT", TAG, "onLocalDisconnect", "Call id = " + callId);
      Logger.info("PTT", TAG, "onUserDisconnect", " TELECOM : onUserDisconnect");
      Intent broadcaster = new Intent("cisco.intent.action.TELECOM_TO_PTT");
      broadcaster.putExtra("cisco.intent.extra.EVENT", "PTT_DISCONNECT");
      broadcaster.putExtra("cisco.intent.extra.EVENT_CHANNEL_STATE", channelState);
      LocalBroadcastManager.getInstance(PTT.getInstance()).sendBroadcast(broadcaster);
      return state.handleLocalDisconnect(this);
   }

   @Override
   public void onAnswer() {
      Logger.debug("PTT", TAG, "onAnswer", "Call id = " + callId);
      Logger.info("PTT", TAG, "onAnswer", " TELECOM : onAnswer");

      // The broadcast and the PTTConnectionService calls for this call run in every state. Only the
      // final dispatch depends on the current state.
      super.onAnswer();
      timer.cancel();
      Intent broadcaster = new Intent("cisco.intent.action.TELECOM_TO_PTT");
      broadcaster.putExtra("cisco.intent.extra.EVENT", "PTT_ANSWERED");
      LocalBroadcastManager.getInstance(PTT.getInstance()).sendBroadcast(broadcaster);
      // The answer and the network confirmation are reported in that order, then the app's
      // selected route from PTT is reapplied to the call.
      PTTConnectionService.userAnswer(callId);
      PTTConnectionService.networkConfirmed(callId);
      PTTConnectionService.userChangeAudioRoute(callId, PTT.getInstance().getAudioRoute());

      // The handler's return value is discarded here, as Telecom callbacks return nothing.
      state.handleLocalAnswer(this);
            Logger.error("PTT", TAG, "onAnswer", "Call object not present for call id = " + callId);
   }

   /**
    * The parameter named state shadows the field, so this.state is the connection state and state
    * is Telecom's audio state.
    */
   @Override
   public void onCallAudioStateChanged(CallAudioState state) {
      Logger.debug("PTT", TAG, "onCallAudioStateChanged", "State = " + state.toString());
      Logger.debug("PTT", TAG, "onCallAudioStateChanged", "getRoute = " + state.getRoute());
      Logger.info("PTT", TAG, "onCallAudioStateChanged", " TELECOM : onCallAudioStateChanged");
      final int current = PTT.getInstance().getAudioRoute();
      // An active call is pushed back to the route the app has selected.
      if (state.getRoute() != current && this.state == ConnectionState.ACTIVE) {
         // For example, with the app route set to speaker and Telecom reporting earpiece on an
         // ACTIVE call, the speaker route is requested again.
         PTTConnectionService.userChangeAudioRoute(callId, current);
      } else {
         // Reached when the routes already match or the call is not ACTIVE; the app route is
         // overwritten with Telecom's route and an audio-change broadcast is sent.
         PTT.getInstance().setAudioRoute(state.getRoute());
         LocalBroadcastManager.getInstance(PTT.getInstance().getApplicationContext()).sendBroadcast(new Intent("com.cisco.ptt.intent.action.AUDIO_CHANGE"));
         // The transmit tone plays once after a matching route report on an active call. It is
         // posted 500 ms later on the calling thread's Looper, and the shared connectionCreated
         // flag is cleared at once so later reports skip it.
         if (PTTConnectionService.connectionCreated && state.getRoute() == current && this.state == ConnectionState.ACTIVE) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  WaitingToneController.getInstance().playTransmitTone();
               }
            }, 500);
            PTTConnectionService.connectionCreated = false;
         }
      }
   }

   @Override
   public void onDisconnect() {
      Logger.debug("PTT", TAG, "onDisconnect", null);
      Logger.info("PTT", TAG, "onDisconnect", " TELECOM : onDisconnect");
      // The waiting tone is stopped before the state handles the Telecom disconnect.
      WaitingToneController.getInstance().playWaitingTone(false);
      super.onDisconnect();
      state.handleTelecomDisconnect(this);
   }

   @Override
   public void onHold() {
      Logger.debug("PTT", TAG, "onHold", "Call id = " + callId);
      Logger.info("PTT", TAG, "onHold", " TELECOM : onHold");
      // Telecom's hold request goes straight to the state. In ActiveState it sets a route and
      // reports a disconnect; in ActiveNoTelecomState only the state changes.
      state.handleLocalHold(this);
   }

   @Override
   public void onReject() {
      Logger.debug("PTT", TAG, "onReject", "Call id = " + callId);
      Logger.info("PTT", TAG, "onReject", " TELECOM : onReject");
      // Reject does not go through the state machine. It cancels the timeout and reports a user
      // reject and network disconnect for this call.
      super.onReject();
      timer.cancel();
      PTTConnectionService.userReject(callId);
      PTTConnectionService.networkDisconnected(callId);
   }

   @Override
   public void onShowIncomingCallUi() {
      Logger.debug("PTT", TAG, "onShowIncomingCallUi", null);
      Logger.info("PTT", TAG, "onShowIncomingCallUi", " TELECOM : onShowIncomingCallUi");
      // Showing the incoming-call UI is treated as an immediate answer and network confirmation
      // for this call.
      PTTConnectionService.userAnswer(callId);
      PTTConnectionService.networkConfirmed(callId);
   }

   @Override
   public void onSilence() {
      Logger.debug("PTT", TAG, "onSilence", null);
      Logger.info("PTT", TAG, "onSilence", " TELECOM : onSilence");
   }

   @Override
   public void onUnhold() {
      Logger.debug("PTT", TAG, "onUnhold", "Call id = " + getCallId());
      Logger.info("PTT", TAG, "onUnhold", " TELECOM : onUnhold");
      // Telecom's unhold maps to a local resume, which the Active and Answering states only log.
      state.handleLocalResume(this);
   }

   /**
    * Dispatches a remote confirmation; in AnsweringState this makes the call active and reports
    * ringing complete.
    */
   PttConnection markAnswered() {
      Logger.debug("PTT", TAG, "setAnswered", "Call id = " + callId);
      Logger.info("PTT", TAG, "setAnswered", " TELECOM : setAnswered");
      return state.handleRemoteConfirmed(this);
   }

   static String getTag() {
      return TAG;
   }

   public int getCallId() {
      return callId;
   }

   public ConnectionState getConnectionState() {
      return state;
   }

   /**
    * Tells PTTConnectionService that ringing is over for this call; AnsweringState calls it after
    * the call becomes active.
    */
   void releaseConnection() {
      PTTConnectionService.ringingComplete(callId);
   }

   /**
    * The timer runs only once this is called, so a connection that is never started has no
    * automatic reject.
    */
   public void startTimer() {
      timer.start();
   }

   /**
    * Each constant wraps one handler singleton, so every connection in the same state shares that
    * object. The overrides add one log line and forward, and toString returns the handler's state
    * name, which is what transition logs show.
    */
   public enum ConnectionState implements CallStateHandler {
      INITIALIZING(InitializingState.getInstance()),
      RINGING(RingingState.getInstance()),
      DIALING(DialingState.getInstance()),
      ANSWERING(AnsweringState.getInstance()),
      ANSWERING_NO_TELECOM(AnsweringNoTelecomState.getInstance()),
      ACTIVE(ActiveState.getInstance()),
      ACTIVE_NO_TELECOM(ActiveNoTelecomState.getInstance()),
      HOLDING(HoldingState.getInstance()),
      HOLDING_NO_TELECOM(HoldingNoTelecomState.getInstance()),
      ON_HOLD(HeldState.getInstance()),
      ON_HOLD_NO_TELECOM(HeldNoTelecomState.getInstance()),
      RESUMING(ResumingState.getInstance()),
      RESUMING_NO_TELECOM(ResumingNoTelecomState.getInstance()),
      DISCONNECTING(DisconnectingState.getInstance()),
      DISCONNECTING_NO_TELECOM(DisconnectingNoTelecomState.getInstance()),
      DISCONNECTING_WITH_TONE(DisconnectingWithToneState.getInstance()),
      REJECTING(RejectingState.getInstance()),
      REJECTING_NO_TELECOM(RejectingNoTelecomState.getInstance()),
      DISCONNECTED(DisconnectedState.getInstance());

      private final CallStateHandler delegate;

      ConnectionState(CallStateHandler delegate) {
         this.delegate = delegate;
      }

      @Override
      public PttConnection handleNewIncomingCall(PttConnection connection, int videoState) {
         Logger.info("PTT", getTag(), "onTelecomNewIncomingCall", " TELECOM : onTelecomNewIncomingCall");
         return delegate.handleNewIncomingCall(connection, videoState);
      }

      @Override
      public PttConnection handleRemoteConfirmed(PttConnection connection) {
         Logger.info("PTT", getTag(), "onRemoteConfirmed", " TELECOM : onRemoteConfirmed");
         return delegate.handleRemoteConfirmed(connection);
      }

      @Override
      public PttConnection handleRemoteDisconnect(PttConnection connection) {
         Logger.info("PTT", getTag(), "onRemoteDisconnect", " TELECOM : onRemoteDisconnect");
         return delegate.handleRemoteDisconnect(connection);
      }

      @Override
      public PttConnection handleLocalReject(PttConnection connection) {
         Logger.info("PTT", getTag(), "onLocalReject", " TELECOM : onLocalReject");
         return delegate.handleLocalReject(connection);
      }

      @Override
      public PttConnection handleLocalHold(PttConnection connection) {
         Logger.info("PTT", getTag(), "onLocalHold", " TELECOM : onLocalHold");
         return delegate.handleLocalHold(connection);
      }

      @Override
      public PttConnection handleLocalResume(PttConnection connection) {
         Logger.info("PTT", getTag(), "onLocalResume", " TELECOM : onLocalResume");
         return delegate.handleLocalResume(connection);
      }

      @Override
      public PttConnection handleLocalAnswer(PttConnection connection) {
         Logger.info("PTT", getTag(), "onLocalAnswer", " TELECOM : onLocalAnswer");
         return delegate.handleLocalAnswer(connection);
      }

      @Override
      public PttConnection handleLocalDisconnect(PttConnection connection) {
         Logger.info("PTT", getTag(), "onLocalDisconnect", " TELECOM : onLocalDisconnect");
         return delegate.handleLocalDisconnect(connection);
      }

      @Override
      public PttConnection handleTelecomDisconnect(PttConnection connection) {
         Logger.info("PTT", getTag(), "onTelecomDisconnect", " TELECOM : onTelecomDisconnect");
         return delegate.handleTelecomDisconnect(connection);
      }

      @Override
      public PttConnection handleNewOutgoingCall(PttConnection connection, int videoState) {
         Logger.info("PTT", getTag(), "onTelecomNewOutgoingCall", " TELECOM : onTelecomNewOutgoingCall");
         return delegate.handleNewOutgoingCall(connection, videoState);
      }

      @Override
      public PttConnection handleEndDisconnectTone(PttConnection connection) {
         Logger.info("PTT", getTag(), "onEndDisconnectTone", " TELECOM : onEndDisconnectTone");
         return delegate.handleEndDisconnectTone(connection);
      }

      @Override
      public String toString() {
         return delegate.toString();
      }
   }

   /**
    * One history entry; toString gives "event: from -> to" using the states' display names.
    */
   private class Transition {
      private final String event;
      private final ConnectionState from;
      private final ConnectionState to;

      Transition(String event, ConnectionState from, ConnectionState to) {
         this.event = event;
         this.from = from;
         this.to = to;
      }

      @Override
      public String toString() {
         return event + ": " + from + " -> " + to;
      }

   }

   private class ConnectTimeoutTimer extends CountDownTimer {

      ConnectTimeoutTimer() {
         // Rejects the call after 90 seconds, ticking every 2 seconds.
         super(90000, 2000);
      }

      @Override
      public void onTick(long millisUntilFinished) {
         // Ticks only log the remaining milliseconds and take no action.
         Logger.debug("PTT", getTag(), "TELECOM", " millisUntilFinished: " + millisUntilFinished);
      }

      @Override
      public void onFinish() {
         // On expiry the call is reported as a user reject followed by a network disconnect, the
         // same two calls onReject makes.
         Logger.debug("PTT", getTag(), "TELECOM", " Timer expired");
         PTTConnectionService.userReject(callId);
         PTTConnectionService.networkDisconnected(callId);
      }
   }

}
