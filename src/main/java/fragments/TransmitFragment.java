/*
 * Shows the focus channel on the transmit tab: its number, its label, and a microphone icon
 * telling whether PttConfigHelper allows transmitting on it. The channel can arrive before the
 * view exists, so showFocusChannel stores it. onViewCreated then draws the stored value once the
 * layout is inflated.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cisco.ptt.R;
import com.welviro.slnkptt.utils.PttConfigHelper;

/**
 * Transmit tab: the channel that the PTT button talks on, its label and whether it may transmit.
 */
public class TransmitFragment extends Fragment {
    /**
     * The last channel passed to showFocusChannel, kept until the view can draw it; it starts at
     * 0, which shows no channel.
     */
    private int focusChannel;

    public TransmitFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transmit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showFocusChannel(focusChannel);
    }

    /**
     * Remembers the channel and shows it once the view exists; 0 shows no channel.
     */
    public void showFocusChannel(int channel) {
        focusChannel = channel;
        View view = getView();
        if (view == null) {
            return;
        }
        TextView numberText = view.findViewById(R.id.transmit_channel_text);
        TextView labelText = view.findViewById(R.id.transmit_label_text);
        ImageView micImage = view.findViewById(R.id.transmit_mic_image);
        // Any number of 0 or below clears both texts and hides the icon.
        if (channel <= 0) {
            numberText.setText("");
            labelText.setText("");
            micImage.setVisibility(View.GONE);
            return;
        }
        PttConfigHelper configHelper = PttConfigHelper.getInstance();
        boolean canTransmit = configHelper.canTransmit(channel);
        numberText.setText(getString(R.string.channel_uppercase_x, channel));
        labelText.setText(configHelper.getChannelLabel(channel));
        micImage.setVisibility(View.VISIBLE);
        micImage.setImageResource(canTransmit ? R.drawable.ic_mic_can_transmit : R.drawable.ic_mic_cannot_transmit);
        // The description ends with the channel number, so an accessibility service reads which
        // channel the icon belongs to.
        micImage.setContentDescription(getString(canTransmit ? R.string.mic_icon : R.string.crossed_mic_icon) + " " + channel);
    }
}
