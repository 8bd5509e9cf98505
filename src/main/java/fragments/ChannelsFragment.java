package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.ptt.R;
import com.welviro.slnkptt.models.Channel;
import com.welviro.slnkptt.utils.PttConfigHelper;

import java.util.ArrayList;
import java.util.List;

import app.adapter.ChannelAdapter;

/**
 * Channels tab: each configured channel (may transmit or subscribed); a tap makes it the focus
 * channel, a long press offers to make it the default.
 */
public class ChannelsFragment extends Fragment {
    private final List<Channel> channels = new ArrayList<>();
    private ChannelAdapter adapter;

    public ChannelsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channels, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.channel_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The rows call back into the activity, so they are made with its context.
        adapter = new ChannelAdapter(requireActivity(), channels);
        recyclerView.setAdapter(adapter);
        refreshChannels();
    }

    /**
     * Reads the configured channels again and redraws every row.
     */
    public void refreshChannels() {
        channels.clear();
        channels.addAll(PttConfigHelper.getInstance().loadChannels());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
