/*
 * Keeps the activity toolbar's summary and status icon in step with the focus channel's live
 * state. updateChannel remembers the channel number it was given, substituting the configured
 * default for 0. That stored number lets updateForService redraw the same channel once the service
 * is bound again. The activity must already contain the toolbar and icon views when the updater is
 * built.
 */
package com.welviro.slnkptt.views;

import android.view.View;
import android.widget.ImageView;

import com.cisco.ptt.R;
import com.welviro.preferenceui.views.SlnkToolbar;
import com.welviro.slnkptt.ChanSmData;
import com.welviro.slnkptt.ChannelState;
import com.welviro.slnkptt.activities.PTTActivity;
import com.welviro.slnkptt.utils.PttConfigHelper;

public class ToolbarStatusUpdater {
    private PTTActivity activity;
    private ImageView toolbarIcon;
    private SlnkToolbar toolbar;
    /**
     * Starts at 0, which updateChannel maps to the default channel.
     */
    private int channelNumber;
    private PttConfigHelper configHelper = null;

    public ToolbarStatusUpdater(PTTActivity activity) {
        init(activity);
    }

    private void init(PTTActivity activity) {
        this.activity = activity;
        configHelper = PttConfigHelper.getInstance();
        toolbar = activity.findViewById(R.id.ptt_activiy_toolbar);
        toolbarIcon = activity.findViewById(R.id.toolbarIcon);
    }

    /**
     * Appends the main-screen string directly, with no separator, to the mic or crossed-mic text.
     */
    private void setMicDescription(ImageView image, boolean canTransmit) {
        String crossedMicContentDescription = activity.getString(R.string.crossed_mic_icon) + activity.getString(R.string.main_screen);
        String micContentDescription = activity.getString(R.string.mic_icon) + activity.getString(R.string.main_screen);
        if (canTransmit) {
            image.setContentDescription(micContentDescription);
        } else image.setContentDescription(crossedMicContentDescription);
    }

    /**
     * When unbound, the icon is shown with the cannot-transmit mic and a no-service summary.
     */
    public void updateForService(boolean isBound) {
        if (isBound) {
            updateChannel(this.channelNumber);
        } else {
            toolbarIcon.setVisibility(View.VISIBLE);
            toolbarIcon.setImageResource(R.drawable.ic_mic_cannot_transmit);
            setMicDescription(toolbarIcon, false);
            toolbar.setSummary(activity.getString(R.string.no_service));
        }
    }

    public void updateChannel(int focusedChannelNumber) {
        this.channelNumber = focusedChannelNumber;
        if (focusedChannelNumber == 0) {
            this.channelNumber = configHelper.getDefaultChannel();
        }
        ChanSmData chdata = activity.getChannelData(this.channelNumber);
        // PTT must be enabled and channel data must be present; otherwise the summary is cleared
        // and the icon hidden.
        if (configHelper.isPttEnabled() && chdata != null) {
            String channelLabel = configHelper.getChannelLabel(this.channelNumber);
            // An empty configured label becomes the formatted uppercase channel string, and the
            // current-channel prefix is then joined to it with one space.
            if (channelLabel.length() == 0)
                channelLabel = activity.getString(R.string.channel_uppercase_x, this.channelNumber);
            channelLabel = activity.getString(R.string.current_channel_label) + ' ' + channelLabel;
            toolbar.setSummary(channelLabel);
            ChannelState state = chdata.getState();
            // Receiving takes priority, so the speaker icon shows even while transmitting. A
            // channel that cannot transmit shows the crossed mic in any other state.
            if (state == ChannelState.PTT_CHAN_STATE_RECEIVE || state == ChannelState.PTT_CHAN_STATE_RXPLAYOUT) {
                toolbarIcon.setVisibility(View.VISIBLE);
                toolbarIcon.setImageResource(R.drawable.ic_speaker);
                toolbarIcon.setContentDescription(activity.getString(R.string.main_speaker_out));
            } else if (!chdata.getTransmitting()) {
                toolbarIcon.setVisibility(View.VISIBLE);
                toolbarIcon.setImageResource(R.drawable.ic_mic_cannot_transmit);
                setMicDescription(toolbarIcon, false);
            } else {
                // For a transmitting channel, the icon is visible only in the transmit,
                // end-of-transmission, transmit playout or alert states. When the icon is hidden,
                // the previous image stays and only the description is updated.
                boolean isVisible = (state == ChannelState.PTT_CHAN_STATE_EOT || state == ChannelState.PTT_CHAN_STATE_TXPLAYOUT || state == ChannelState.PTT_CHAN_STATE_TRANSMIT || state == ChannelState.PTT_CHAN_STATE_ALERT);
                toolbarIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                if (isVisible) {
                    toolbarIcon.setImageResource(R.drawable.ic_mic_can_transmit);
                }
                setMicDescription(toolbarIcon, true);
            }
        } else {
            toolbar.setSummary(null);
            toolbarIcon.setVisibility(View.GONE);
        }
    }
}
