/*
 * Adapts a list of PttTransmission items into TalkBubbleView rows for a list view. It keeps the
 * list it is given, and getCount and getItem read it directly.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welviro.slnkptt.PttTransmission;
import com.welviro.slnkptt.views.TalkBubbleView;

import java.lang.invoke.MethodHandles;
import java.util.List;

import logging.Logger;

public class TransmissionAdapter extends BaseAdapter {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private final Context context;

    private final List<PttTransmission> transmissions;

    public TransmissionAdapter(Context context, List<PttTransmission> transmissions) {
        Logger.log("PTT", TAG, "ActivityAdapter", "");

        this.context = context;
        this.transmissions = transmissions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Logger.log("PTT", TAG, "getView", "");

        TalkBubbleView talkBubbleView;
        // Reuses convertView when one is given. The cast assumes every recycled view is a
        // TalkBubbleView made by this adapter.
        if (convertView == null) {
            talkBubbleView = new TalkBubbleView(context);
        } else {
            talkBubbleView = (TalkBubbleView) convertView;
        }

        talkBubbleView.setPttTransmission((PttTransmission) getItem(position), position);
        return talkBubbleView;
    }

    @Override
    public int getCount() {
        return transmissions.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position throws from List.get.
        return transmissions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever items shift.
        return position;
    }
}
