/*
 * RecyclerView adapter showing Channel items as ChannelView rows, with a long-press context menu
 * to make a channel the default. A long press stores the holder's getAdapterPosition() value in selectedPosition
 * and returns false, so Android goes on to show the context menu. The menu header and its click
 * listener then look up the channel at that shared selectedPosition.
 */
package app.adapter;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.ptt.R;
import com.welviro.slnkptt.models.Channel;
import com.welviro.slnkptt.utils.PttConfigHelper;
import com.welviro.slnkptt.views.ChannelView;

import java.lang.invoke.MethodHandles;
import java.util.List;

import logging.Logger;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private final Context context;

    private final List<Channel> channels;

    /**
     * One value shared by all holders. It starts at 0 and is written only by onItemLongClick.
     */
    private int selectedPosition;

    public ChannelAdapter(Context context, List<Channel> channels) {
        Logger.log("PTT", TAG, "ChannelAdapter", "");

        this.context = context;
        this.channels = channels;
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        Channel channel = channels.get(position);
        channelViewOf(holder).bind(channel, position);
        // Set on every bind and captures this holder, replacing any listener from an earlier bind.
        channelViewOf(holder).setOnLongClickListener(v -> onItemLongClick(holder, v));
    }

    @Override
    public ChannelAdapter.ChannelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        ChannelView channelView = new ChannelView(viewGroup.getContext());
        return new ChannelAdapter.ChannelViewHolder(channelView);
    }

    @Override
    public void onViewRecycled(ChannelViewHolder holder) {
        // Clears the long-click listener set in onBindViewHolder before handing the holder to
        // super.onViewRecycled.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        private final ChannelView channelView;

        /**
         * Reads the channel at selectedPosition when the item is clicked, not this holder's own
         * position.
         */
        private final MenuItem.OnMenuItemClickListener onSetDefaultListener = item -> {
            ChannelAdapter.this.setDefaultChannel(channels.get(getSelectedPosition()).getChannelNumber());
            return true;
        };

        private ChannelViewHolder(View view) {
            super(view);
            this.channelView = (ChannelView) view;
            // The menu listener is registered once per holder, here, and not on each bind.
            channelView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Relies on onItemLongClick having just updated selectedPosition for this row.
            menu.setHeaderTitle(channelView.getDisplayLabel(channels.get(getSelectedPosition())));
            menu.add(context.getString(R.string.set_as_default))
                    .setActionView(v)
                    .setOnMenuItemClickListener(onSetDefaultListener);
        }
    }

    private static ChannelView channelViewOf(ChannelViewHolder channelViewHolder) {
        return channelViewHolder.channelView;
    }

    private int getSelectedPosition() {
        return selectedPosition;
    }

    private boolean onItemLongClick(ChannelViewHolder holder, View v) {
        // Returning false leaves the long press unconsumed, so the context menu still opens.
        setSelectedPosition(holder.getAdapterPosition());
        return false;
    }

    private void setDefaultChannel(int channelNumber) {
        // Channel numbers of zero or below are ignored; for example, 0 leaves the default
        // unchanged.
        if (channelNumber > 0) {
            PttConfigHelper.getInstance().setDefaultChannel(channelNumber);
        }
    }

    private void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
