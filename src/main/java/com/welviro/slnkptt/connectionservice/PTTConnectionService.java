/*
 * Connects the app's push-to-talk calls to Android Telecom by keeping one PttConnection per call
 * ID in a shared static map. Static entry points for starting calls and for user and network
 * events each run an atomic ConcurrentHashMap compute on that map. Each one hands the entry to a
 * PttConnection handler and stores what the handler returns, and a null return drops the call.
 * Starting a call asks TelecomManager to place or add it, with the call ID in the extras. Telecom
 * then calls back the onCreate…Connection methods, which find the same entry and return it.
 * Incoming calls that Telecom fails to create are queued and offered again one at a time from
 * ringingComplete, and a lock-guarded static instance points at the bound service.
 */
package com.welviro.slnkptt.connectionservice;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import com.welviro.slnkptt.PTT;

import logging.Logger;

import java.lang.invoke.MethodHandles;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PTTConnectionService extends ConnectionService {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Keyed by call ID. An entry exists from the moment a call is started until a handler returns
     * null for it, and that null makes compute remove the key.
     */
    public static final Map<Integer, PttConnection> connections = new ConcurrentHashMap<>();
    // Call IDs whose incoming connection could not be created yet and wait to be offered again
    private static final Queue<Integer> pendingIncomingCalls = new ConcurrentLinkedQueue<>();
    /**
     * Set to true whenever a connection is handed to Telecom, and not reset by any code here.
     */
    public static boolean connectionCreated = false;

    /**
     * Volatile so that the unlocked null checks in the static methods see the latest assignment.
     * It is set by the connection-creation callbacks and cleared in onUnbind.
     */
    private static volatile PTTConnectionService instance = null;
    /**
     * Guards every write to instance and every use of instance from the static entry points.
     */
    private final static Object lock = new Object();

    @Override
    public void onCreate() {
        Logger.trace("PTT", TAG, "onCreate", " TELECOM : onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger.trace("PTT", TAG, "onDestroy", " TELECOM : onDestroy");
        super.onDestroy();
        Handler handler = new Handler();
        final int DELAY = 1000;
        handler.postDelayed(PTTConnectionService::finishDestroy, DELAY);
    }

    private static void finishDestroy() {

    }

    /**
     * Telecom calls this after addNewIncomingCall, either from createNewIncomingCall or from
     * ringingComplete. It returns the connection that was stored for the call ID found in the
     * request extras.
     */
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        final String method = "onCreateIncomingConnection";
        Logger.trace("PTT", TAG, method, " TELECOM : " + method);
        Logger.trace("PTT", TAG, method, "Connection manager = " + (connectionManagerPhoneAccount != null ? connectionManagerPhoneAccount.toString() : "null") + ", request = " + request.toString());

        // Records the service Telecom is calling as the live instance, replacing a different one,
        // so the most recently called service is the one used for audio routing and tone
        // silencing.
        if (PTTConnectionService.instance != null) {
            synchronized (PTTConnectionService.lock) {
                if (PTTConnectionService.instance != this) {
                    Logger.warn("PTT", TAG, method, "Connection service changing!");
                    instance = this;
                }
            }
        } else {
            synchronized (PTTConnectionService.lock) {
                // If another thread assigned the (static) instance variable during the time we were
                // waiting for the lock, leave it be.
                if (instance == null) {
                    instance = this;
                }
            }
        }

        // The call ID comes back in the request's extras. Returning null from compute removes the
        // entry and also hands Telecom a null connection.
        return connections.compute(request.getExtras().getInt("cisco.intent.extra.callid"), (Integer id, PttConnection con) -> {
            // Bundle.getInt yields 0 when the call-ID extra is missing, so such a request looks up
            // call ID 0.
            PttConnection connectionLocal = con;
            if (connectionLocal != null) {
                synchronized (connectionLocal) {
                    // handleIncomingCall may return a different object or null, and whatever it
                    // returns replaces the map entry for this call ID.
                    connectionLocal = connectionLocal.handleIncomingCall(request.getVideoState());

                    connectionCreated = true;
                }

            } else {
                Logger.warn("PTT", TAG, method, "Connection not found for call id " + id);
            }
            return connectionLocal;
        });
    }

    /**
     * Called when Telecom cannot create the incoming connection. The call is kept in the map and
     * its ID is queued, so ringingComplete can offer it to Telecom again later.
     */
    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        final String method = "onCreateIncomingConnectionFailed";
        Logger.warn("PTT", TAG, method, "Connection manager = " + (connectionManagerPhoneAccount != null ? connectionManagerPhoneAccount.toString() : "null") + ", request = " + request.toString());
        Logger.trace("PTT", TAG, method, " TELECOM : " + method);
        final int callId = request.getExtras().getInt("cisco.intent.extra.callid");

        // Only calls that are still tracked are queued. An ID that fails more than once can appear
        // in the queue more than once, because the queue allows duplicates.
        if (connections.containsKey(callId)) {
            pendingIncomingCalls.add(callId);
        } else {
            Logger.warn("PTT", TAG, method, "Connection for call ID " + callId + " not found!");
        }
    }

    /**
     * Telecom calls this after TelecomManager.placeCall in createOutgoingCall. The entry stored
     * under the call ID from the nested outgoing extras becomes the connection Telecom manages.
     */
    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        final String method = "onCreateOutgoingConnection";
        Logger.trace("PTT", TAG, method, " TELECOM : " + method);
        Logger.trace("PTT", TAG, method, "Connection manager = " + (connectionManagerPhoneAccount != null ? connectionManagerPhoneAccount.toString() : "null") + ", request = " + request.toString());

        // Same instance bookkeeping as in onCreateIncomingConnection.
        if (PTTConnectionService.instance != null) {
            synchronized (PTTConnectionService.lock) {
                if (PTTConnectionService.instance != this) {
                    Logger.warn("PTT", TAG, method, "Connection service changing!");
                    instance = this;
                }
            }
        } else {
            synchronized (PTTConnectionService.lock) {
                // If another thread assigned the (static) instance variable during the time we were
                // waiting for the lock, leave it be.
                if (instance == null) {
                    instance = this;
                }
            }
        }

        // Hand the connection created in placeCall over to Telecom.
        return connections.compute(request.getExtras().getInt("cisco.intent.extra.callid"), (Integer id, PttConnection con) -> {
            PttConnection connectionLocal = con;
            if (connectionLocal != null) {
                synchronized (connectionLocal) {
                    connectionLocal = connectionLocal.startOutgoingCall(request.getVideoState());

                    connectionCreated = true;

                }

            } else {

                Logger.warn("PTT", TAG, method, "Connection does not exist for call id " + id);
            }

            return connectionLocal;
        });
    }


    /**
     * Drops the call without passing it through any PttConnection handler, so a later placeCall
     * with the same ID starts from scratch.
     */
    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        final String method = "onCreateOutgoingConnectionFailed";
        Logger.warn("PTT", TAG, method, "Connection manager = " + (connectionManagerPhoneAccount != null ? connectionManagerPhoneAccount.toString() : "null") + ", request = " + request.toString());
        Logger.trace("PTT", TAG, method, " TELECOM : " + method);
        final int callId = request.getExtras().getInt("cisco.intent.extra.callid");

        // Remove the outgoing call.
        connections.remove(callId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // instance is cleared under the same lock that userChangeAudioRoute and placeCall
        // hold, so neither can use an unbound service part-way through.
        synchronized (PTTConnectionService.lock) {
            final String method = "onUnbind";
            Logger.trace("PTT", TAG, method, " TELECOM : " + method);
            Logger.trace("PTT", TAG, method, "UnBinding");

            if (PTTConnectionService.instance != null) {

                Logger.info("PTT", TAG, method, "Dropping Notifications");
                PTTConnectionService.instance = null;
            }
        }
        return super.onUnbind(intent);
    }


    /**
     * Starts an outgoing call unless callId is already tracked. The connection object is created
     * here, but Telecom only receives it later, in onCreateOutgoingConnection.
     */
    public static void placeCall(PTT ptt, int callId, String uri) {
        final String method = "placeCall";
        Logger.trace("PTT", TAG, method, " TELECOM : " + method);
        // Finished calls are dropped first, as the function of computeIfAbsent below must not change
        // the map.
        if (PTTConnectionService.instance != null) {
            synchronized (PTTConnectionService.lock) {
                if (PTTConnectionService.instance != null) {
                    //Make sure no disconnect noises play when we place a call
                    PTTConnectionService.instance.silenceAllDisconnectTones();
                }
            }
        }
        // If createOutgoingCall returns null, computeIfAbsent records nothing, so a later
        // placeCall with the same ID tries again.
        connections.computeIfAbsent(callId, (Integer id) -> createOutgoingCall(ptt, callId, uri, id));
    }

    /**
     * Starts an incoming call unless callId is already tracked. A null result from
     * createNewIncomingCall leaves no entry.
     */
    public static void addNewIncomingCall(int callId, String uri) {
        final String method = "addNewIncomingCall";
        Logger.trace("PTT", TAG, method, " TELECOM : " + method);
        connections.computeIfAbsent(callId, (Integer id) -> createNewIncomingCall(uri, id));
    }


    /**
     * Like the other event entry points, this does nothing but log a warning when the ID is not
     * tracked. Otherwise the result of handleLocalAnswer replaces the entry, and a null result
     * ends tracking.
     */
    public static void userAnswer(int callId) {
        final String method = "onUserAnswer";
        Logger.trace("PTT", TAG, method, " TELECOM : " + method);
        Logger.trace("PTT", TAG, method, "Call id = " + callId);
        connections.compute(callId, (Integer id, PttConnection connection) -> answerCall(id, connection));
    }

    public static void userReject(int callId) {
        final String method = "onUserReject";
        Logger.trace("PTT", TAG, method, " TELECOM : " + method);
        Logger.trace("PTT", TAG, method, "Call id = " + callId);
        connections.compute(callId, (Integer id, PttConnection connection) -> rejectCall(id, connection));
    }

    /**
     * channelState is passed through unchanged to PttConnection.handleLocalDisconnect.
     */
    public static void userDisconnect(int callId, boolean channelState) {
        final String method = "onUserDisconnect";
        Logger.trace("PTT", TAG, method, " TELECOM : " + method);
        Logger.trace("PTT", TAG, method, "Call id = " + callId);
        connections.compute(callId, (Integer id, PttConnection connection) -> localDisconnect(channelState, id, connection));
    }

    /**
     * Reached only through userChangeAudioRoute while the lock is held.
     */
    private void applyAudioRoute(int callId, int device) {
        final String method = "onUserChangeConnectionAudioRoute";
        Logger.trace("PTT", TAG, method, " TELECOM : " + method);
        Logger.trace("PTT", TAG, method, "Call id = " + callId);
        connections.compute(callId, (Integer id, PttConnection connection) -> routeAudio(device, id, connection));
    }

    /**
     * Audio routes can only change while a service is bound. Without one, the request is dropped
     * with a warning and no connection is touched.
     */
    public static void userChangeAudioRoute(int callId, int device) {
        if (PTTConnectionService.instance != null) {
            synchronized (PTTConnectionService.lock) {
                if (PTTConnectionService.instance != null) {
                    PTTConnectionService.instance.applyAudioRoute(callId, device);
                }
            }
        } else {
            Logger.warn("PTT", TAG, "userChangeAudioRoute", "Connection service does not exist!");
        }
    }

    /**
     * The network has confirmed the call, and markAnswered's result replaces the entry.
     */
    public static void networkConfirmed(int callId) {
        final String method = "onNetworkConfirmed";
        Logger.trace("PTT", TAG, method, " TELECOM : " + method);
        Logger.trace("PTT", TAG, method, "Call id = " + callId);
        connections.compute(callId, (Integer id, PttConnection connection) -> markNetworkConfirmed(id, connection));
    }

    /**
     * A remote disconnect also takes the call out of the pending queue, so ringingComplete will
     * not offer a call that has already ended.
     */
    public static void networkDisconnected(int callId) {
        final String method = "onNetworkDisconnected";
        Logger.trace("PTT", TAG, method, " TELECOM : " + method);
        Logger.trace("PTT", TAG, method, "id = " + callId);
        connections.compute(callId, (Integer id, PttConnection connection) -> remoteDisconnect(id, connection));
        // Queue.remove takes out only the first occurrence, so a duplicated ID stays queued once
        // more.
        if (pendingIncomingCalls.remove(callId)) {
            Logger.info("PTT", TAG, method, "Call ID " + callId + " removed from pending incoming connections, " + pendingIncomingCalls.size() + " remaining");
        }
    }

    /**
     * Called when a ringing call finishes. It frees the slot for the next queued incoming call,
     * which is offered to Telecom once more.
     */
    static void ringingComplete(int callId) {
        final String method = "onRingingComplete";
        Logger.trace("PTT", TAG, method, " TELECOM : " + method);
        Logger.trace("PTT", TAG, method, "Call id ");
        // Removes the finished call in case it was still queued, then takes the head. For example,
        // with queue [7, 9], ringingComplete(7) removes 7, polls 9 and asks Telecom to add
        // incoming call 9.
        pendingIncomingCalls.remove(callId);
        final Integer nextCallId = pendingIncomingCalls.poll();

        // The polled ID has already left the queue. If any lookup below fails, it is only logged
        // and not offered again, and if Telecom fails again, onCreateIncomingConnectionFailed
        // queues it anew.
        if (nextCallId != null) {
            PTT ptt = PTT.getInstance();

            if (ptt != null) {
                TelecomManager manager = (TelecomManager) ptt.getSystemService(Context.TELECOM_SERVICE);
                if (manager != null) {

                    PhoneAccountHandle accountHandle = ptt.getPhoneAccountHandle();
                    if (accountHandle != null) {
                        final Bundle extras = new Bundle();

                        extras.putInt("cisco.intent.extra.callid", nextCallId);
                        Logger.info("PTT", TAG, method, "Starting pending incoming call ID " + nextCallId);
                        manager.addNewIncomingCall(accountHandle, extras);
                    } else {
                        Logger.error("PTT", TAG, method, "Phone account not found!");
                    }
                } else {
                    Logger.error("PTT", TAG, method, "Telecom Manager not found!");
                }
            } else {
                Logger.error("PTT", TAG, method, "SIP Service not found!");
            }
        }
    }

    /**
     * Runs inside computeIfAbsent, so the connection it returns is stored only after this returns.
     * PTT.getInstance() must be non-null here, since it is dereferenced without a check.
     */
    private static PttConnection createNewIncomingCall(String uri, Integer id) {
        PttConnection connection = null;
        final String method = "addNewIncomingCall";

        // If either the TelecomManager or the phone account is missing, this returns null, so the
        // call is not tracked and Telecom is never asked.
        TelecomManager tm = (TelecomManager) PTT.getInstance().getSystemService(Context.TELECOM_SERVICE);
        if (tm != null) {
            PhoneAccountHandle handle = PTT.getInstance().getPhoneAccountHandle();

            if (handle != null) {
                // Built before Telecom is asked, so that onCreateIncomingConnection has an object
                // to look up once the mapping is recorded.
                connection = new PttConnection(id, uri);
                connection.setInitializing();

                Bundle extras = new Bundle();
                Logger.trace("PTT", TAG, method, "Starting new telecom manager incoming call");
                // The call ID travels in the extras so the callback can find the connection.
                extras.putInt("cisco.intent.extra.callid", id);
                tm.addNewIncomingCall(handle, extras);
            }

        }
        return connection;
    }

    /**
     * callId and id carry the same value, the key passed to computeIfAbsent. The stored connection
     * keeps the original uri, not the escaped one passed to Telecom.
     */
    private static PttConnection createOutgoingCall(PTT ptt, int callId, String uri, Integer id) {
        PttConnection connection = null;
        final String method = "placeCall";


        TelecomManager tm = (TelecomManager) ptt.getSystemService(Context.TELECOM_SERVICE);

        if (tm != null) {
            Bundle extras = new Bundle();

            PhoneAccountHandle handle = ptt.getPhoneAccountHandle();

            if (handle != null) {
                Bundle outgoingCallExtras = new Bundle();
                // The call ID travels in a nested bundle under EXTRA_OUTGOING_CALL_EXTRAS, which
                // Telecom delivers as the request extras in onCreateOutgoingConnection.
                outgoingCallExtras.putInt("cisco.intent.extra.callid", callId);
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
                // Outgoing calls always start audio-only.
                extras.putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoProfile.STATE_AUDIO_ONLY);
                extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, outgoingCallExtras);


                String modifiedUri = uri;
                // Strip the enclosing '<' and '>' and escape '#'
                if (uri.charAt(0) == '<') {
                    modifiedUri = uri.substring(1, uri.length() - 1);
                }
                modifiedUri = modifiedUri.replace("#", "%23");


                // Without MANAGE_OWN_CALLS, no connection is created and Telecom is not called, so
                // the result is null and the call is not tracked.
                if (PackageManager.PERMISSION_GRANTED == ptt.checkSelfPermission(Manifest.permission.MANAGE_OWN_CALLS)) {

                    String logMsg = "Calling TelecomManager.placeCall with URI = " + modifiedUri + ", calling account = " + handle.getComponentName().toString();
                    Logger.debug("PTT", TAG, method, logMsg);

                    connection = new PttConnection(id, uri);
                    connection.setInitializing();

                    tm.placeCall(Uri.parse(modifiedUri), extras);
                }
            }
        }
        return connection;
    }

    /**
     * Runs inside compute for the call's key. Whatever handleLocalAnswer returns, including null,
     * becomes the new map value.
     */
    private static PttConnection answerCall(Integer id, PttConnection connection) {
        PttConnection con = connection;
        if (con != null) {
            Logger.info("PTT", TAG, "onUserAnswer", "Connection " + id + " answered");
            synchronized (con) {
                con = con.handleLocalAnswer();
            }
        } else {
            Logger.warn("PTT", TAG, "onUserAnswer", "Unable to locate connection for call " + id);
        }
        return con;
    }

    /**
     * Same pattern as answerCall, using handleLocalReject's result.
     */
    private static PttConnection rejectCall(Integer id, PttConnection connection) {
        PttConnection connectionLocal = connection;
        if (connectionLocal != null) {
            Logger.info("PTT", TAG, "onUserReject", "Connection " + id + " rejected");
            synchronized (connectionLocal) {
                connectionLocal = connectionLocal.handleLocalReject();
            }
        } else {

            Logger.warn("PTT", TAG, "onUserReject", "Unable to locate connection for call " + id);
        }
        return connectionLocal;
    }

    /**
     * Same pattern, reassigning the parameter with the result of handleLocalDisconnect.
     */
    private static PttConnection localDisconnect(boolean channelState, Integer id, PttConnection connection) {
        if (connection != null) {
            Logger.info("PTT", TAG, "onUserDisconnect", "Local disconnection on connection " + id);
            synchronized (connection) {
                connection = connection.handleLocalDisconnect(channelState);
            }
        } else {
            Logger.warn("PTT", TAG, "onUserDisconnect", "Unable to locate connection for call ");
        }
        return connection;
    }


    /**
     * Same pattern for a disconnect reported by the network, using handleRemoteDisconnect.
     */
    private static PttConnection remoteDisconnect(Integer id, PttConnection connection) {
        if (connection != null) {
            synchronized (connection) {
                Logger.info("PTT", TAG, "onNetworkDisconnected", "Remote disconnection on call ID " + id);
                connection = connection.handleRemoteDisconnect();
            }
        } else {
            Logger.warn("PTT", TAG, "onNetworkDisconnected", "Unable to locate connection for call " + id);

        }
        return connection;
    }

    /**
     * Unlike the other handlers, this keeps the existing entry and stores nothing that
     * changeAudioRoute returns.
     */
    private static PttConnection routeAudio(int device, Integer id, PttConnection connection) {
        if (connection != null) {

            Logger.info("PTT", TAG, "onUserChangeConnectionAudioRoute", "device = " + device);

            synchronized (connection) {
                connection.changeAudioRoute(device);
            }
        } else {
            Logger.warn("PTT", TAG, "onUserChangeConnectionAudioRoute", "Unable to locate connection for call " + id);
        }
        return connection;
    }

    /**
     * Stores markAnswered's result, so a null return would remove the call.
     */
    private static PttConnection markNetworkConfirmed(Integer id, PttConnection connection) {
        if (connection != null) {

            Logger.info("PTT", TAG, "onNetworkConfirmed", "Connection " + id + " answered");

            synchronized (connection) {
                connection = connection.markAnswered();
            }
        } else {
            Logger.warn("PTT", TAG, "onNetworkConfirmed", "Unable to locate connection for call " + id);

        }
        return connection;
    }

    /**
     * Called from placeCall before a new call is started. Every entry whose
     * handleEndDisconnectTone returns null is removed from the map.
     */
    private void silenceAllDisconnectTones() {
        final String method = "silenceAllDisconnectTones";
        Logger.trace("PTT", TAG, method, " TELECOM : " + method);
        Logger.info("PTT", TAG, method, null);

        // Drop every connection that is gone once its disconnect tone has ended
        connections.entrySet().removeIf(entry -> isTerminated(entry));
    }

    /**
     * A null value counts as terminated.
     */
    private static boolean isTerminated(Map.Entry<Integer, PttConnection> entry) {
        // The object that handleEndDisconnectTone returns only decides whether the entry is
        // removed. When it is non-null, the map keeps the original connection rather than the
        // returned one.
        PttConnection conn = entry.getValue();
        PttConnection remaining = conn;
        if (conn != null) {
            synchronized (conn) {
                remaining = conn.handleEndDisconnectTone();
            }
        }
        return remaining == null;
    }
}
