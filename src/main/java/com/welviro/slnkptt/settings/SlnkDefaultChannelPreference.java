package com.welviro.slnkptt.settings;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.PreferenceDataStore;

import com.cisco.ptt.R;
import com.welviro.preferenceui.SlnkListPreference;
import com.welviro.slnkptt.models.Channel;
import com.welviro.slnkptt.utils.PttConfigHelper;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

import logging.Logger;

/**
 * A list preference for selecting the default PTT channel from the configured channels.
 */
public class SlnkDefaultChannelPreference extends SlnkListPreference {

    /**
     * Lists the configured channels; the stored value is the channel number as text.
     */
    private static final String LOG_TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * This is a {@link PreferenceDataStore} that reads/writes the default channel
     * using PttConfigHelper.
     */
    private class DefaultChannelStore extends PreferenceDataStore {

        private final PttConfigHelper configHelper = PttConfigHelper.getInstance();

        @Override
        public void putString(String key, String value) {
            // A null or non-numeric value leaves the default channel unchanged.
            if (value != null) {
                try {
                    configHelper.setDefaultChannel(Integer.parseInt(value));
                } catch (NumberFormatException nfe) {
                    Logger.error("PTT", LOG_TAG + ".DataStore", "putString", "Non-numeric value: " + value);
                }
            }
        }

        @Override
        public String getString(String key, String defValue) {
            // Ignores defValue for any non-null key and always returns the configured default
            // channel.
            if (key != null) {
                return Integer.toString(configHelper.getDefaultChannel());
            } else {
                return defValue;
            }
        }
    }

    /**
     * Creates an instance of the preference as declared in the associated preference screen descriptor.
     * @param context The context in which the preference is created.
     * @param attrs the set of attributes defined in the preference screen descriptor.
     */
    public SlnkDefaultChannelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Declare the preference to use a class that implements the data store
        setPreferenceDataStore(new DefaultChannelStore());

        // Entries are built once here, so channels added later do not appear until the preference
        // is created again.
        populateChannels();
    }

    private void populateChannels() {
        ArrayList<Channel> channelList = PttConfigHelper.getInstance().loadChannels();
        if(channelList.size() > 0 && getContext() != null && getContext().getResources() != null) {

            Resources resources = getContext().getResources();
            String[] entries = new String[channelList.size()];
            String[] entryValues = new String[channelList.size()];
            int i = 0;
            for (Channel channel : channelList) {
                // Example: channel 4 labelled "Ops" shows as the channel label plus " 4 - Ops",
                // with entry value "4".
                String title = resources.getString(R.string.channel_number_label) + " " + channel.getChannelNumber();
                if (!TextUtils.isEmpty(channel.getLabel())) {
                    title += " - " + channel.getLabel();
                }
                entries[i] = title;
                entryValues[i] = Integer.toString(channel.getChannelNumber());
                i++;
            }
            setEntries(entries);
            setEntryValues(entryValues);

        } else { //set values empty
            // With no channels, or no resources, the list is set empty rather than left unset.
            setEntries(new String[0]);
            setEntryValues(new String[0]);
        }

    }


}
