/*
 * Renders one row of a channel list: a label, a transmitter id, a mic icon and a default-channel
 * star. bind stores the Channel and its display label, then refresh pulls live ChanSmData from the
 * hosting PTTActivity. refresh styles the row by whether the channel is the focus channel, is in
 * an active call state, or is idle. A click asks the activity to move focus to this channel unless
 * a phone call is in progress. The context must be a PTTActivity, since the constructor, refresh
 * and onClick all cast it.
 */
package com.welviro.slnkptt.views;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.telecom.TelecomManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.cisco.ptt.R;
import com.welviro.preferenceui.views.SlnkTextView;
import com.welviro.slnkptt.ChanSmData;
import com.welviro.slnkptt.ChannelState;
import com.welviro.slnkptt.activities.PTTActivity;
import com.welviro.slnkptt.models.Channel;
import com.welviro.slnkptt.utils.PttConfigHelper;

/**
 * View for a channel.
 */
public class ChannelView extends RelativeLayout implements View.OnClickListener {
    private final Context context;
    private final SlnkTextView transmitIdText;
    private final SlnkTextView channelLabelText;
    private final ImageView micImage;
    private final ImageView defaultChannelImage;
    /**
     * Null until bind is first called; refresh and updateMicDescription dereference it, so they
     * rely on bind having run.
     */
    private Channel channel;
    private final PttConfigHelper configHelper;

    /**
     * Inflates the row layout into this view itself, then registers the row for the activity's
     * context menu and as its own click listener.
     */
    public ChannelView(Context context) {
        super(context);
        this.context = context;
        configHelper = PttConfigHelper.getInstance();

        LayoutInflater.from(context).inflate(R.layout.channel_view, this);

        transmitIdText = findViewById(R.id.transmit_id_text);
        channelLabelText = findViewById(R.id.channel_label_text);
        micImage = findViewById(R.id.mic_image);
        defaultChannelImage = findViewById(R.id.default_channel_image);
        ((PTTActivity) context).registerForContextMenu(this);
        setOnClickListener(this);
    }

    /**
     * Picks one of four spoken descriptions: star wording for the configured default channel and
     * mic wording otherwise, each in a crossed form when the channel is not transmitting. For
     * example, default channel 2 when not transmitting gets the crossed star text followed by "
     * 2".
     */
    private void updateMicDescription(ChanSmData chdata, ImageView image) {
        String crossedMicContentDescription = context.getString(R.string.crossed_mic_icon) + " " + getChannelNumber();
        String micContentDescription = context.getString(R.string.mic_icon) + " " + channel.getChannelNumber();
        String defaultStarContentDescription = context.getString(R.string.star_icon) + " " + channel.getChannelNumber();
        String crossedStarContentDescription = context.getString(R.string.star_icon_cross) + " " + channel.getChannelNumber();
        if (configHelper.getDefaultChannel() == channel.getChannelNumber()) {
            image.setContentDescription(!chdata.getTransmitting() ? crossedStarContentDescription : defaultStarContentDescription);
        } else image.setContentDescription(
                chdata.getTransmitting() ? micContentDescription
                        : crossedMicContentDescription
        );
    }

    private void highlightLabel() {
        channelLabelText.setTextColor(context.getColor(R.color.welviro_orange));
        channelLabelText.setTypeface(null, Typeface.BOLD);
    }

    /**The method refresh retrieves and updates the display status
     * for a specific channel based on its current state and activity. *
     */
    private void refresh(){
        // The label falls back from the channel name to its id and then to the anonymous string,
        // so a name of "" with id "42" yields "42". A focus channel of 0 is taken to mean the
        // configured default channel. The focused branch highlights the label without calling
        // setActivatedChannel, so the activated flag, and with it the transmit id visibility at
        // the end, keeps its previous value. Only the active-state branch writes the id text.
        ChanSmData chdata = ((PTTActivity) context).getChannelData(channel.getChannelNumber());
        // Update the icon and description based on the result.
        if (chdata != null) {
            ChannelState state = chdata.getState();
            String channelLabelTx = chdata.getName();
            String channelIdText = chdata.getId();
            if ((channelLabelTx == null || channelLabelTx.isEmpty())) {
                channelLabelTx = channelIdText;
            }
            if (channelLabelTx == null || channelLabelTx.isEmpty()) {
                channelLabelTx = context.getString(R.string.anonymous);
            }
            int focusChannel = ((PTTActivity) context).getFocusChannelOrDefault();
            if (focusChannel == 0) {
                focusChannel = configHelper.getDefaultChannel();
            }
            // refresh channel icon and text if necessary.
            if (focusChannel == channel.getChannelNumber()) {
                highlightLabel();
                micImage.setImageResource(chdata.getTransmitting() ? R.drawable.ic_mic_on : R.drawable.ic_mic_off);
                updateMicDescription(chdata, micImage);
            } else if (state == ChannelState.PTT_CHAN_STATE_ALERT || state == ChannelState.PTT_CHAN_STATE_EOT || state == ChannelState.PTT_CHAN_STATE_TXPLAYOUT || state == ChannelState.PTT_CHAN_STATE_RECEIVE || state == ChannelState.PTT_CHAN_STATE_RXPLAYOUT || state == ChannelState.PTT_CHAN_STATE_TRANSMIT || state == ChannelState.PTT_CHAN_STATE_WAITING) {
                setActivatedChannel(true);
                micImage.setImageResource(chdata.getTransmitting() ? R.drawable.ic_mic_on : R.drawable.ic_mic_off);
                transmitIdText.setText(channelLabelTx);
                updateMicDescription(chdata, micImage);
            } else {
                setActivatedChannel(false);
                micImage.setImageResource(chdata.getTransmitting() ? R.drawable.ic_mic_on : R.drawable.ic_mic_off);
                updateMicDescription(chdata, micImage);
            }
        } else {
            setActivatedChannel(false);
            micImage.setImageResource(R.drawable.ic_mic_off);
            // With no channel data, the description is a fixed literal plus the number rather than
            // a localized string.
            micImage.setContentDescription("crossed_mic_icon_" + channel.getChannelNumber());
        }
        // The star shows only for the configured default channel, whatever the channel data says.
        defaultChannelImage.setVisibility(configHelper.getDefaultChannel() == channel.getChannelNumber() ? VISIBLE : GONE);
        // Reads the view's activated state, as setActivatedChannel last set it.
        transmitIdText.setVisibility(isActivated() ? VISIBLE : GONE);
    }

    /**
     * Sets the view's activated state and resets the typeface to normal, undoing highlightLabel
     * when the channel loses focus.
     */
    private void setActivatedChannel(boolean activated) {
        // The blue or secondary label colour marks whether the row is activated.
        setActivated(activated);
        if (activated) {
            channelLabelText.setTextColor(context.getColor(R.color.welviro_blue));
        } else {
            channelLabelText.setTextColor(context.getColor(R.color.textSecondary));
        }
        channelLabelText.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Returns the channel's own label, or the formatted uppercase channel string with its number
     * when the label is empty, as for channel 3 with label "".
     */
    public String getDisplayLabel(Channel channel) {
        String label = channel.getLabel();
        if (label.length() == 0) return context.getString(R.string.channel_uppercase_x, channel.getChannelNumber());
        return label;
    }

    /**
     * Binds data to the view.
     *
     * @param channel  the channel to show
     */
    public void bind(Channel channel, int position) {
        // Passes the list position to both text views, then refreshes the row from live data.
        this.channel = channel;
        channelLabelText.setText(getDisplayLabel(channel));
        channelLabelText.setItemPosition(position);
        transmitIdText.setItemPosition(position);
        refresh();
    }

    /**
     * When channel is null the call check still runs, but focus is never set; a channel number of
     * 0 or less is also ignored.
     */
    @Override
    public void onClick(View v) {
        // Makes the clicked channel the focus channel.
        int focusChannel = ((PTTActivity) context).getFocusChannelOrDefault();
        // If this item equals the focus channel, don't do anything, otherwise set the focus channel to the channel on this listItem.
        if (channel == null || (focusChannel != channel.getChannelNumber())) {
            // The in-call check applies only when READ_PHONE_STATE is granted; without that
            // permission, the focus change goes ahead. During a call, a toast refuses the change
            // and focus is kept.
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && tm.isInCall()) {
                new ToastMessage(context).show(context.getString(R.string.channel_change_not_allowed_while_active_call));
                return;
            }
            if (channel != null && channel.getChannelNumber() > 0) {
                ((PTTActivity) context).setFocusChannel(channel.getChannelNumber());
            }
        }
    }

    /**
     * Returns 0 while no channel is bound.
     */
    private int getChannelNumber() {
        return channel == null ? 0 : channel.getChannelNumber();
    }

}
