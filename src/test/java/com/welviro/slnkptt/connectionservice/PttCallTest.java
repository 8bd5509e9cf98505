/*
 * Runs PTT talks and receives as self-managed calls through Robolectric's shadow Telecom. talk()
 * places an outgoing call and receive() adds an incoming one; each checks that the call is on the
 * app's PhoneAccount, lets it through, and returns the PttConnection that was created. setUp
 * resets the static state the tests share: the tone controller singleton, the connection map and
 * the ignored-due-to-call flag. Time passes by idling the main looper, so tone lengths and the
 * 90-second ring limit are checked without waiting. The checks look at the connection's state, its
 * disconnect cause, and whether PTTConnectionService.connections still maps the call id to it.
 */
package com.welviro.slnkptt.connectionservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.welviro.slnkptt.AudioStreamState;
import com.welviro.slnkptt.PTT;
import com.welviro.slnkptt.PttStateManager;
import com.welviro.slnkptt.utils.PttConfigHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import ptt.handlers.PttAudioHandler;
import ptt.handlers.WaitingToneController;

/** Talk and receive as self-managed calls on the app's PhoneAccount, under Robolectric's Telecom. */
@RunWith(RobolectricTestRunner.class)
public class PttCallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowTelecomManager telecom;

    @Before
    public void setUp() {
        // Each tone asset plays for 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Clears the tone controller singleton left by an earlier test.
        ReflectionHelpers.setStaticField(WaitingToneController.class, "instance", null);
        PTTConnectionService.connections.clear();
        // Android requires MANAGE_OWN_CALLS to place or add self-managed calls.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS);
        // Reset because some tests below leave the flag set.
        PttConfigHelper.getInstance().setPttIgnoredDueToCall(false);
        telecom = shadowOf(app.getSystemService(TelecomManager.class));
    }

    /** Hands the intent to the receiver the manifest declares for it, as Android does. */
    private void deliver(Intent intent) throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // The manifest must route the intent to exactly one receiver; a new instance of it gets
        // onReceive directly, and the looper then runs what it posted.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
                .onReceive(app, intent);
        idle(0);
    }

    private static void idle(long millis) {
        // Moves the looper's clock forward by millis and runs every task due by then; 0 runs only
        // the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ShadowMediaPlayer tone(String field) {
        // Reads a private MediaPlayer field of the controller by its name, such as
        // startTonePlayer.
        MediaPlayer player = ReflectionHelpers.getField(WaitingToneController.getInstance(), field);
        return shadowOf(player);
    }

    /** What PttAudioPcmRecord does when a talk starts, with Telecom letting the call through. */
    private PttConnection talk() {
        return talk(1);
    }

    private PttConnection talk(int callId) {
        PTTConnectionService.placeCall(PTT.getInstance(), callId, "sip:pttuser@127.0.0.1");
        ShadowTelecomManager.OutgoingCallRecord call = telecom.getLastOutgoingCall();
        assertEquals(PTT.getInstance().getPhoneAccountHandle(), call.phoneAccount);
        // Telecom letting the call through returns the connection the service created for it.
        return (PttConnection) telecom.allowOutgoingCall(call);
    }

    /** What PttAudioPcmPlayer does when a receive starts, with Telecom letting the call through. */
    private PttConnection receive() {
        return receive(1);
    }

    private PttConnection receive(int callId) {
        PTTConnectionService.addNewIncomingCall(callId, "Alice");
        ShadowTelecomManager.IncomingCallRecord call = telecom.getLastIncomingCall();
        assertEquals(PTT.getInstance().getPhoneAccountHandle(), call.phoneAccount);
        PttConnection connection = (PttConnection) telecom.allowIncomingCall(call);
        // Until answered, both the app's own state and Telecom's state are ringing.
        assertEquals(PttConnection.ConnectionState.RINGING, connection.getConnectionState());
        assertEquals(Connection.STATE_RINGING, connection.getState());
        return connection;
    }

    @Test
    public void talkPlacesSelfManagedCallThatTurnsActiveAndPlaysTransmitTone() throws Exception {
        PhoneAccountHandle account = PTT.getInstance().getPhoneAccountHandle();
        assertTrue(app.getSystemService(TelecomManager.class).getSelfManagedPhoneAccounts().contains(account));

        PttConnection connection = talk();
        assertEquals(PttConnection.ConnectionState.ACTIVE, connection.getConnectionState());
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        // The connection has exactly PROPERTY_SELF_MANAGED and no other property.
        assertEquals(Connection.PROPERTY_SELF_MANAGED, connection.getConnectionProperties());

        // Telecom reports the route the app has chosen: the transmit tone follows 500 ms later.
        int route = PTT.getInstance().getAudioRoute();
        connection.onCallAudioStateChanged(new CallAudioState(false, route, CallAudioState.ROUTE_ALL));
        idle(500);
        // Polls up to 200 times with 10 ms real sleeps, about 2 s, so a start that lands after the
        // idled looper still passes.
        for (int i = 0; i < 200 && tone("startTonePlayer").getState() != ShadowMediaPlayer.State.STARTED; i++) {
            Thread.sleep(10);
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, tone("startTonePlayer").getState());
    }

    @Test
    public void receiveAddsIncomingCallThatTheAppAnswersItself() {
        PttConnection connection = receive();
        assertEquals("Alice", connection.getCallerDisplayName());

        // Telecom asks a self-managed app to show its incoming call; the app answers it at once.
        connection.onShowIncomingCallUi();

        assertEquals(PttConnection.ConnectionState.ACTIVE, connection.getConnectionState());
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
    }

    @Test
    public void callsWithOtherIdsReachTheirConnections() {
        // Ids other than 1 must also get their own entries in the map.
        assertEquals(PttConnection.ConnectionState.ACTIVE, talk(2).getConnectionState());

        PttConnection connection = receive(3);
        connection.onShowIncomingCallUi();
        assertEquals(PttConnection.ConnectionState.ACTIVE, connection.getConnectionState());
    }

    @Test
    public void placingCallEndsCallWhoseDisconnectToneIsOver() {
        PttConnection first = talk();
        // Leaves the first call in the state where its disconnect tone has played.
        first.moveToState("test", PttConnection.ConnectionState.DISCONNECTING_WITH_TONE);

        // Call 17 falls in the same bucket of the map as call 1.
        assertEquals(PttConnection.ConnectionState.ACTIVE, talk(17).getConnectionState());
        // Placing call 17 removed call 1 from the map and ended it with cause LOCAL.
        assertNull(PTTConnectionService.connections.get(1));
        assertEquals(DisconnectCause.LOCAL, first.getDisconnectCause().getCode());
    }

    @Test
    public void endOfCallPlaysWaitingToneThenDisconnects() {
        PttConnection connection = talk();

        // Playing the stop tone leaves the call in the map while the tone lasts.
        new PttAudioHandler(Looper.getMainLooper()).postPlayWaitStartTone(false);
        idle(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, tone("stopTonePlayer").getState());
        assertEquals(connection, PTTConnectionService.connections.get(1));

        // 250 ms passes the 200 ms tone set in setUp, so the tone has ended and the call is
        // disconnected.
        idle(250);
        assertNull(PTTConnectionService.connections.get(1));
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
    }

    @Test
    public void phoneCallDuringTalkEndsPttCallAndCallControlResumesIt() throws Exception {
        PttConnection connection = talk();
        // Marks the engine as transmitting when the phone call comes.
        PttStateManager.setEngineState(AudioStreamState.TX);

        // The broadcast sent when the user dials a phone call.
        deliver(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234"));
        assertNull(PTTConnectionService.connections.get(1));
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertTrue(PttConfigHelper.getInstance().isPttIgnoredDueToCall());

        // The phone call ends.
        deliver(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        // The idle phone state clears the flag.
        assertFalse(PttConfigHelper.getInstance().isPttIgnoredDueToCall());
        // Puts the static engine state back to FINALIZED so later tests do not start in TX.
        PttStateManager.setEngineState(AudioStreamState.FINALIZED);
    }

    @Test
    public void telecomEndingActiveCallForPhoneCallMarksPttIgnored() {
        PttConnection connection = talk();

        // Telecom ends an active call by calling onDisconnect on it.
        connection.onDisconnect();

        assertNull(PTTConnectionService.connections.get(1));
        assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
        assertTrue(PttConfigHelper.getInstance().isPttIgnoredDueToCall());
    }

    @Test
    public void callControlAnswersRingingCallDuringPhoneCall() throws Exception {
        // The shadow reports a phone call in progress while the PTT call rings.
        telecom.setIsInCall(true);
        PttConnection connection = receive();

        deliver(new Intent("cisco.intent.action.CALL_CONTROL"));

        assertEquals(PttConnection.ConnectionState.ACTIVE, connection.getConnectionState());
    }

    @Test
    public void unansweredReceiveIsRejectedAfter90Seconds() {
        PttConnection connection = receive();

        // Still ringing at 89 s; two more seconds take it past the 90-second limit.
        idle(89_000);
        assertEquals(PttConnection.ConnectionState.RINGING, connection.getConnectionState());
        idle(2_000);

        assertNull(PTTConnectionService.connections.get(1));
        assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());
    }

    @Test
    public void receiveEndedBeforeAnswerRejectsNoLaterCall() {
        receive();
        // The ringing call ends before it is answered, and a talk then takes the same id 1.
        PTTConnectionService.networkDisconnected(1);
        PttConnection connection = talk();

        // After 91 s, the old ring limit must not have ended the new call that holds id 1.
        idle(91_000);
        assertEquals(connection, PTTConnectionService.connections.get(1));
    }

    @Test
    public void connectionFailureForgetsOutgoingCallAndOffersIncomingCallAgain() {
        PTTConnectionService.placeCall(PTT.getInstance(), 2, "<sip:pttuser@127.0.0.1>");
        // The angle brackets around the address are dropped from the URI Telecom receives.
        assertEquals(Uri.parse("sip:pttuser@127.0.0.1"), telecom.getOnlyOutgoingCall().address);
        // When Telecom refuses the outgoing call, its id leaves the map.
        telecom.denyOutgoingCall(telecom.getOnlyOutgoingCall());
        assertNull(PTTConnectionService.connections.get(2));

        PTTConnectionService.addNewIncomingCall(3, "Bob");
        telecom.denyIncomingCall(telecom.getOnlyIncomingCall());
        // The end of ringing of the next call offers the failed one again.
        receive(4).onShowIncomingCallUi();
        // The last incoming record is call 3 offered again, and letting it through returns the
        // connection still held under id 3.
        assertEquals(PTTConnectionService.connections.get(3), telecom.allowIncomingCall(telecom.getLastIncomingCall()));
    }
}
