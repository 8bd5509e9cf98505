package app.ptt.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import app.notification.NotificationController;
import com.cisco.ptt.R;
import com.welviro.slnkptt.ChanSmData;
import com.welviro.slnkptt.ChannelState;
import com.welviro.slnkptt.PTT;
import com.welviro.slnkptt.PttData;
import com.welviro.slnkptt.PttJobService;
import com.welviro.slnkptt.utils.PttConfigHelper;

import java.lang.invoke.MethodHandles;

import notifications.NotificationExtras;
import logging.Logger;

public class NotificationHelper
{
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    private final NotificationController notificationManager;

    public NotificationHelper()
    {
        this.notificationManager = new NotificationController(PTT.getInstance().getBaseContext());

        // Create PTT Channel
        NotificationChannel channel = new NotificationChannel("slnk_ptt_channel", PTT.getInstance().getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setSound(null, null);
        channel.enableVibration(false);
        // Channel settings are fixed once created, so this high importance, silent, non-vibrating
        // channel keeps these settings on later runs.
        notificationManager.createChannel(channel);
    }

    private androidx.core.app.i_2 createOngoingBuilder(String title)
    {
        // The channel id must match the one created in the constructor.
        androidx.core.app.i_2 builder = new androidx.core.app.i_2(
                PTT.getInstance().getApplicationContext(), "slnk_ptt_channel")
                .n(false)
                .p(true)
                .m("slnk_ptt_group_key")
                .f(Notification.CATEGORY_CALL)
                .s(R.drawable.ic_stat_ptt)
                .g(PTT.getInstance().getColor(R.color.welviro_blue))
                .j(title);

        NotificationExtras.setCallStage(builder, "ongoing");
        NotificationExtras.suppressSound(builder);

        return builder;
    }

    private Notification buildReceiveNotification(ChanSmData chanSmData)
    {
        Resources resources = PTT.getInstance().getResources();
        androidx.core.app.i_2 builder = createOngoingBuilder(resources.getString(R.string.app_name));

        // In alert state the text shows initialization instead of the talker's name.
        if (chanSmData.getState() == ChannelState.PTT_CHAN_STATE_ALERT)
        {
            builder.i(resources.getString(R.string.initializing_ptt));
        }
        else
        {
            String name = chanSmData.getName();
            // Calls isEmpty without a null check, so getName must not return null here.
            if (name.isEmpty())
            {
                name = resources.getString(R.string.anonymous);
            }
            builder.i(resources.getString(R.string.notification_summary) + " " + name);
        }

        builder.o(true);
        Context context = PTT.getInstance().getApplicationContext();
        if (!chanSmData.getEnabled())
        {
            Intent intent = new Intent();
            intent.setAction("PTT_IGNORE_EXTRA");
            intent.setClass(context, PttJobService.class);

            // Request code 0 with FLAG_UPDATE_CURRENT means every ignore intent shares and
            // refreshes one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getService(
                    context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            androidx.core.app.g_2.a_2 ignoreAction =
                    new androidx.core.app.g_2.a_2(
                            R.drawable.stat_notify_ignore,
                            context.getString(R.string.ignore_conversation),
                            pendingIntent);
            NotificationExtras.setSemanticAction(ignoreAction, 702);
            builder.a(ignoreAction.a());
        }

        Intent intent = new Intent();
        intent.setAction("PTT_HOLD_CALL_EXTRA");
        intent.setClass(context, PttJobService.class);
        // Also request code 0, but a different action keeps this PendingIntent apart from the
        // ignore one.
        builder.h(PendingIntent.getService(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // Uses the focus channel's name, which may differ from the channel passed in.
        final String extraInfo = "tel:" + PttData.getChannelCopy(PttData.getFocusChannel()).getName();
        builder.b(extraInfo);
        return builder.c();
    }

    public androidx.core.app.i_2 createOutgoingBuilder()
    {
        Context context = PTT.getInstance().getApplicationContext();
        return new androidx.core.app.i_2(
                context, "slnk_ptt_channel")
                .s(R.drawable.ic_stat_ptt)
                .g(PTT.getInstance().getColor(R.color.welviro_blue))
                .q(Notification.PRIORITY_MIN)
                .r(true)
                .o(true)
                .j(context.getString(R.string.outgoing_ptt));
    }

    public void sendNotificationUpdate(ChanSmData chanSmData)
    {
        Logger.info("PTT", logTag, "sendNotificationUpdate", "Channel State: " + chanSmData.getState());

        // With PTT disabled the notification is always removed, whatever the channel state.
        if (!PttConfigHelper.getInstance().isPttEnabled())
        {
            this.cancelNotification(33284);
            return;
        }

        if ((chanSmData.getState() != null)
                && (chanSmData.getState() != ChannelState.PTT_CHAN_STATE_NONE)
                && (chanSmData.getState() != ChannelState.PTT_CHAN_STATE_IDLE)
                && (chanSmData.getState() != ChannelState.PTT_CHAN_STATE_WAITING)) {

            // Active states other than receive leave any posted notification unchanged.
            if (chanSmData.getState() == ChannelState.PTT_CHAN_STATE_RECEIVE) {
                notificationManager.postNotification(33284, buildReceiveNotification(chanSmData));
            }
        } else {
            // Null, none, idle and waiting states remove the notification.
            this.cancelNotification(33284);
        }
    }

    public void cancelNotification(int id) {
        notificationManager.cancelNotification(id);
    }


}
