/*
 * Creates the PTT notification channel and posts or cancels one ongoing notification, id 33284,
 * that follows a channel's state. sendNotificationUpdate is the entry point: it checks that PTT is
 * enabled and looks at the channel state. For the receive state it builds the notification with
 * buildReceiveNotification, which starts from createOngoingBuilder. createOutgoingBuilder returns
 * a separate builder for the outgoing case, which this class does not post itself.
 */
package app.ptt.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.core.app.NotificationCompat;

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
    /**
     * A different class with the same simple name, so the type is written in full. It posts and
     * cancels notifications and creates channels.
     */
    private final app.notification.NotificationHelper notificationManager;

    public NotificationHelper()
    {
        // The channel uses high importance, with sound and vibration off, and is fully visible on
        // the lock screen.
        this.notificationManager = new app.notification.NotificationHelper(PTT.getInstance().getBaseContext());

        // Create PTT Channel
        NotificationChannel channel = new NotificationChannel("slnk_ptt_channel", PTT.getInstance().getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setSound(null, null);
        channel.enableVibration(false);
        notificationManager.createChannel(channel);
    }

    /**
     * Shared base for the receive notification: it is grouped, in the call category, alerts only
     * once across updates, carries an ongoing call stage, and has its sound suppressed.
     */
    private NotificationCompat.Builder createOngoingBuilder(String title)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                PTT.getInstance().getApplicationContext(), "slnk_ptt_channel")
                .setGroupSummary(false)
                .setOnlyAlertOnce(true)
                .setGroup("slnk_ptt_group_key")
                .setCategory(Notification.CATEGORY_CALL)
                .setSmallIcon(R.drawable.ic_stat_ptt)
                .setColor(PTT.getInstance().getColor(R.color.welviro_blue))
                .setContentTitle(title);

        NotificationExtras.setCallStage(builder, "ongoing");
        NotificationExtras.suppressSound(builder);

        return builder;
    }

    private Notification buildReceiveNotification(ChanSmData chanSmData)
    {
        Resources resources = PTT.getInstance().getResources();
        NotificationCompat.Builder builder = createOngoingBuilder(resources.getString(R.string.app_name));

        // The alert state shows an initializing text instead of a sender, and an empty sender name
        // is shown as the anonymous string.
        if (chanSmData.getState() == ChannelState.PTT_CHAN_STATE_ALERT)
        {
            builder.setContentText(resources.getString(R.string.initializing_ptt));
        }
        else
        {
            String name = chanSmData.getName();
            if (name.isEmpty())
            {
                name = resources.getString(R.string.anonymous);
            }
            builder.setContentText(resources.getString(R.string.notification_summary) + " " + name);
        }

        builder.setOngoing(true);
        Context context = PTT.getInstance().getApplicationContext();
        // The ignore action is offered only while the channel is not busy.
        if (!chanSmData.isBusy())
        {
            Intent intent = new Intent();
            intent.setAction("PTT_IGNORE_EXTRA");
            intent.setClass(context, PttJobService.class);

            // Both PendingIntents use request code 0 and target PttJobService, but their actions
            // differ, so Android keeps them as two separate intents.
            PendingIntent pendingIntent = PendingIntent.getService(
                    context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action.Builder ignoreAction =
                    new NotificationCompat.Action.Builder(
                            R.drawable.stat_notify_ignore,
                            context.getString(R.string.ignore_conversation),
                            pendingIntent);
            NotificationExtras.setSemanticAction(ignoreAction, 702);
            builder.addAction(ignoreAction.build());
        }

        Intent intent = new Intent();
        intent.setAction("PTT_HOLD_CALL_EXTRA");
        intent.setClass(context, PttJobService.class);
        builder.setContentIntent(PendingIntent.getService(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        // The person comes from the focus channel's name rather than from chanSmData, so it can
        // name a different channel than the text does.
        final String extraInfo = "tel:" + PttData.getChannelCopy(PttData.getFocusChannel()).getName();
        builder.addPerson(extraInfo);
        return builder.build();
    }

    /**
     * The builder is minimum priority, silent and ongoing, and the caller posts the built
     * notification.
     */
    public NotificationCompat.Builder createOutgoingBuilder()
    {
        Context context = PTT.getInstance().getApplicationContext();
        return new NotificationCompat.Builder(
                context, "slnk_ptt_channel")
                .setSmallIcon(R.drawable.ic_stat_ptt)
                .setColor(PTT.getInstance().getColor(R.color.welviro_blue))
                .setPriority(Notification.PRIORITY_MIN)
                .setSilent(true)
                .setOngoing(true)
                .setContentTitle(context.getString(R.string.outgoing_ptt));
    }

    public void sendNotificationUpdate(ChanSmData chanSmData)
    {
        Logger.info("PTT", logTag, "sendNotificationUpdate", "Channel State: " + chanSmData.getState());

        // Disabling PTT removes the notification whatever the channel state.
        if (!PttConfigHelper.getInstance().isPttEnabled())
        {
            this.cancelNotification(33284);
            return;
        }

        // A null, none, idle or waiting state cancels the notification. Among the other states
        // only receive posts it, and the rest leave any posted notification as it is.
        if ((chanSmData.getState() != null)
                && (chanSmData.getState() != ChannelState.PTT_CHAN_STATE_NONE)
                && (chanSmData.getState() != ChannelState.PTT_CHAN_STATE_IDLE)
                && (chanSmData.getState() != ChannelState.PTT_CHAN_STATE_WAITING)) {

            if (chanSmData.getState() == ChannelState.PTT_CHAN_STATE_RECEIVE) {
                notificationManager.postNotification(33284, buildReceiveNotification(chanSmData));
            }
        } else {
            this.cancelNotification(33284);
        }
    }

    public void cancelNotification(int id) {
        notificationManager.cancelNotification(id);
    }


}
