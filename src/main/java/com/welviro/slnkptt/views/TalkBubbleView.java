/*
 * Builds one history row by inflating its layout into itself and keeping its three text views.
 * setPttTransmission fills them from a PttTransmission, reading the channel label from
 * PttConfigHelper. It also passes the row position to each text view.
 */
package com.welviro.slnkptt.views;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.cisco.ptt.R;
import com.welviro.preferenceui.views.SlnkTextView;
import com.welviro.slnkptt.PttTransmission;
import com.welviro.slnkptt.utils.PttConfigHelper;

/**
 * One row of the Activity tab: who talked, on which channel and when.
 */
public class TalkBubbleView extends LinearLayout {
    private final SlnkTextView talkerText;
    private final SlnkTextView channelText;
    private final SlnkTextView timeText;

    public TalkBubbleView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.talk_bubble_view, this);
        talkerText = findViewById(R.id.talker_text);
        channelText = findViewById(R.id.talk_channel_text);
        timeText = findViewById(R.id.talk_time_text);
    }

    /**
     * A transmission without a talker id shows as anonymous; a labelled channel shows its label
     * after the number.
     */
    public void setPttTransmission(PttTransmission transmission, int position) {
        Context context = getContext();
        String talker = transmission.getId();
        talkerText.setText(talker == null || talker.isEmpty() ? context.getString(R.string.anonymous) : talker);
        String channel = context.getString(R.string.channel_uppercase_x, transmission.getChannel());
        String label = PttConfigHelper.getInstance().getChannelLabel(transmission.getChannel());
        // For example, channel 3 labelled Lobby shows the formatted channel text followed by " -
        // Lobby"; an empty label leaves only the channel text.
        channelText.setText(label.isEmpty() ? channel : channel + " - " + label);
        // A missing timestamp leaves the time blank; otherwise it is shown in the device's chosen
        // 12- or 24-hour style.
        timeText.setText(transmission.getTimestamp() == null ? ""
                : DateFormat.getTimeFormat(context).format(transmission.getTimestamp()));
        talkerText.setItemPosition(position);
        channelText.setItemPosition(position);
        timeText.setItemPosition(position);
    }
}
