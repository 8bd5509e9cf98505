/*
 * Handles hardware PTT button broadcasts and starts PttJobService with the key event. An accepted
 * action passes three gates in order. First, a locked screen shows an unlock prompt unless
 * transmitting while locked is allowed, and key releases skip this gate. Second, PTT must be
 * enabled. Third, a long press during a phone call is refused with a toast. Events that pass
 * schedule the job and start the service, with the key event attached only if it is a known press
 * type.
 */
package receivers;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telecom.TelecomManager;

import androidx.core.content.ContextCompat;

import com.cisco.ptt.R;
import com.welviro.slnkptt.KeyPressType;
import com.welviro.slnkptt.PTT;
import com.welviro.slnkptt.PttJobService;
import com.welviro.slnkptt.activities.AlertMessageActivity;
import com.welviro.slnkptt.utils.PttConfigHelper;
import com.welviro.slnkptt.views.ToastMessage;
import logging.Logger;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.List;

public class PttButtonReceiver extends BroadcastReceiver {
    private static final String logTag = MethodHandles.lookup().lookupClass().getName();
    /**
     * Only these two actions are handled, and any other action is logged and ignored.
     */
    private final static List<String> actions =
            Arrays.asList("com.apollo.intent.action.PTT_BUTTON", "com.welviro.slnkptt.PTT_BUTTON");
    private static final List<String> keyEvents =
            Arrays.asList(KeyPressType.SHORT_PRESS.getLabel(), KeyPressType.LONG_PRESS.getLabel(),
                    KeyPressType.KEY_RELEASE.getLabel());
    /**
     * Created on first use and then reused for later broadcasts handled by this receiver instance.
     */
    private ToastMessage callAlert;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug("PTT", logTag, "onReceive", "Entry with " + action);
        PttConfigHelper pttConfigHelper = PttConfigHelper.getInstance();

        if (PttButtonReceiver.actions.contains(action)) {
            String keyEvent = intent.getStringExtra(Intent.EXTRA_TEXT);
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // A release skips the lock check, so a release arriving after the screen locked still
            // goes on to the checks below.
            if (km.inKeyguardRestrictedInputMode() && !KeyPressType.KEY_RELEASE.getLabel().equals(keyEvent)) {
                if (!pttConfigHelper.isTransmitWhenLocked()) {
                    Logger.debug("PTT", logTag, "onReceive", "Phone is locked");

                    Intent prompt = new Intent(context, AlertMessageActivity.class);
                    prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    prompt.putExtra("EXTRA_MESSAGE_SUMMARY", context.getString(R.string.unlock_phone_for_ptt_msg));
                    prompt.putExtra("EXTRA_MESSAGE_MODE", 2);
                    context.startActivity(prompt);
                    return;
                } else {
                    Logger.debug("PTT", logTag, "onReceive", "Phone is locked but ptt transmission when locked is enabled");
                }
            } else {
                Logger.debug("PTT", logTag, "onReceive", " Phone is un-locked ");
            }

            if (pttConfigHelper.isPttEnabled()) {
                Logger.debug("PTT", logTag, "onReceive", "PTT Key Event: " + keyEvent);

                TelecomManager tm = (TelecomManager) PTT.getInstance().getSystemService(Context.TELECOM_SERVICE);

                // The call check needs READ_PHONE_STATE. Without it, isInCall is never consulted
                // and the press goes through. Only long presses are blocked, so short presses and
                // releases during a call continue.
                if ((ContextCompat.checkSelfPermission(PTT.getInstance(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) &&
                        (tm.isInCall() && (KeyPressType.LONG_PRESS.getLabel().equalsIgnoreCase(keyEvent)))) {
                    if (callAlert == null) {
                        callAlert = new ToastMessage(PTT.getInstance().getApplicationContext());
                    }
                    callAlert.show(PTT.getInstance().getApplicationContext().getString(R.string.ptt_not_allowed_while_active_call));
                    Logger.warn("PTT", logTag, "onReceive", "Telecom is in call " + tm.isInCall());

                    return;
                }

                PttJobService.scheduleJob();

                Intent i = new Intent(context, PttJobService.class);
                i.setAction("com.cisco.slnkptt.PttService");
                // An unknown or null key event still starts the service, just without the
                // ACTION_CALL_BUTTON extra.
                if (PttButtonReceiver.keyEvents.contains(keyEvent)) {
                    i.putExtra(Intent.ACTION_CALL_BUTTON, keyEvent);
                } else {
                    Logger.warn("PTT", logTag, "onReceive", "Bad key event: " + keyEvent);
                }

                context.startService(i);
            } else {
                Logger.debug("PTT", logTag, "onReceive", "PTT disabled, ignore Key Event: " + keyEvent);
            }
        } else {
            Logger.warn("PTT", logTag, "onReceive", "Ignoring unhandled event");
        }

        Logger.debug("PTT", logTag, "onReceive", "Exit");
    }
}
