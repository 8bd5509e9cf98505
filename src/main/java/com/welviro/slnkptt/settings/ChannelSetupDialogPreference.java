/*
 * Dialog preference for editing one PTT channel, identified by the number embedded in its key. On
 * initial value it builds a default Channel from the key, replaces it with any stored channel, and
 * copies the result into the label, canTransmit and subscribed fields. Those fields drive the
 * title, the summary and the dialog views. When the dialog click callback runs, the views are read
 * back into the fields and the Channel is saved only if it differs from storage. Unchecking the
 * default channel's subscription shows an alert whose OK button re-checks it.
 */
package com.welviro.slnkptt.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.preference.Preference;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceViewHolder;

import com.cisco.ptt.R;
import com.welviro.preferenceui.SlnkDialogPreference;
import com.welviro.slnkptt.models.Channel;
import com.welviro.slnkptt.utils.PttConfigHelper;

import java.lang.invoke.MethodHandles;

import logging.Logger;

public class ChannelSetupDialogPreference extends SlnkDialogPreference {

    private static final String LOG_TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Working copy of the channel's editable values. applyChannel fills it from storage and
     * readChannelFromViews fills it from the dialog.
     */
    private String label = "";
    private boolean canTransmit = true;
    private boolean subscribed;

    /**
     * Assigned only in onBindDialogView, so these are null until the dialog is bound, and every
     * access checks for null.
     */
    private EditText titleEditText;
    private Switch transmitSwitch;
    private Switch subscribeSwitch;

    /**
     * Creates an instance of the preference as declared in the associated preference screen descriptor.
     * @param context The context in which the preference is created.
     * @param attrs the set of attributes defined in the preference screen descriptor.
     */
    public ChannelSetupDialogPreference(Context context, AttributeSet attrs) {

        // The data store is set before any value is read, so resolveChannel and saveChannel take
        // the ChannelStore branch unless a different store is set later.
        super(context, attrs);
        // Declare the preference to use a class that implements the data store
        setPreferenceDataStore(new ChannelStore());
        setDialogLayoutResource(R.layout.channel_preferencedialog_view);
        // If the key is the channel string followed by 3, the title ends in " #3"; an unparsable
        // key gives " #-1".
        setDialogTitle(getContext().getResources().getString(R.string.channel_number_label) + " #" + parseChannelNumber());
    }

    // Make the View state match the internal state; i.e., push the data from the Preference to the View.
    private void refreshViews() {
        if (titleEditText != null) {
            titleEditText.setText(label);
        }
        if (transmitSwitch != null) {
            transmitSwitch.setChecked(canTransmit);
        }
        if (subscribeSwitch != null) {
            subscribeSwitch.setChecked(subscribed);
        }
    }

    // Channel keys are expected to be formatted like "Channel X", with the last position containing
    // the channel number.
    private int parseChannelNumber() {
        // Removes every occurrence of the channel string from the key and parses what remains.
        // Integer.parseInt accepts no surrounding spaces, so any leftover text returns -1. A null
        // key throws NullPointerException, which is not caught here.
        int channelNumber = -1; // default in case of error with parsing

        // Try val = "Channel x"
        Context context = getContext();
        if (context != null && context.getResources() != null) {
            Resources resources = context.getResources();
            String val = getKey();
            try {
                channelNumber = Integer.parseInt(val.replace(resources
                        .getString(R.string.channel), ""));
            } catch (NumberFormatException nfe) {
                // use default
            }
        }
        return channelNumber;
    }

    // Create text to summarize channel's settings.
    private String buildSummary() {
        // Stays empty when context or resources are unavailable, which leaves the preference with
        // an empty summary.
        String summary = "";
        Context context = getContext();
        if (context != null && context.getResources() != null) {
            Resources resources = context.getResources();
            String transmitAnswer = canTransmit ? resources.getString(R.string.yes)
                    : resources.getString(R.string.no);
            String subscribedAnswer = subscribed ? resources.getString(R.string.yes)
                    : resources.getString(R.string.no);
            summary = resources.getString(R.string.transmit_) + " " + transmitAnswer + ", "
                    + resources.getString(R.string.subscribed_) + " " + subscribedAnswer;
        }
        return summary;
    }

    /**
     * Same parsing as parseChannelNumber but falls back to 0 instead of -1. Returns an empty,
     * non-transmitting, unsubscribed channel that serves as the default when nothing is stored.
     */
    private Channel buildChannelFromKey() {
        // val is expected to be formatted like "Channel X", with the last position containing
        // the channel number.
        Resources resources = getContext().getResources();
        String val = getKey();
        int channelNumber = 0;
        try {
            channelNumber = Integer.parseInt(val.replace(resources
                    .getString(R.string.channel), ""));
        } catch (NumberFormatException nfe) {
            // use default
        }
        return new Channel(channelNumber, "", false, false);
    }

    private Channel resolveChannel(Channel defaultChannel) {
        // Non-persistent preferences ignore storage and return the given default unchanged.
        if (!shouldPersist()) {
            return defaultChannel;
        }

        Channel channel = defaultChannel;
        PreferenceDataStore dataStore = getPreferenceDataStore();
        if (dataStore instanceof ChannelStore) {
            // ChannelStore looks the key up through PttConfigHelper and keeps the default when
            // nothing is stored.
            channel = ((ChannelStore) dataStore).findChannel(getKey(), channel);
        } else {
            SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
            // With a null default this branch returns null. So in saveChannel the unchanged check
            // never matches on this path, and the values are always written.
            if (defaultChannel != null) {
                Resources resources = getContext().getResources();
                int channelNumber = parseChannelNumber();
                String key = getKey();
                // The label is stored under the bare key, and the two flags under the key plus the
                // resource suffixes; saveChannel writes the same three keys.
                String label = preferences.getString(key, defaultChannel.getLabel());
                boolean canTransmit = preferences.getBoolean(key + resources.getString(R.string._can_transmit),
                        defaultChannel.canTransmit());
                boolean subscribed = preferences.getBoolean(key + resources.getString(R.string._subscribe),
                        defaultChannel.isSubscribed());
                channel = new Channel(channelNumber, label, canTransmit, subscribed);
            }
        }
        return channel;
    }

    /**
     * Copies view state into the working fields before building the Channel. Title and summary
     * updated afterwards therefore show the edit even when saving is skipped.
     */
    private Channel readChannelFromViews() {
        if (subscribeSwitch != null) {
            subscribed = subscribeSwitch.isChecked();
        }
        if (transmitSwitch != null) {
            canTransmit = transmitSwitch.isChecked();
        }
        if (titleEditText != null) {
            label = titleEditText.getText().toString();
        }
        return new Channel(parseChannelNumber(), label, canTransmit, subscribed);
    }

    private void saveChannel(Channel channel) {
        if (!shouldPersist()) {
            return;
        }

        // Skip saving when the channel has not changed.
        Channel oldChannel = resolveChannel(null);
        if(channel.equals(oldChannel)) {
            return;
        }

        PreferenceDataStore dataStore = getPreferenceDataStore();
        if (dataStore instanceof ChannelStore) {
            ((ChannelStore) dataStore).storeChannel(getKey(), channel);
        } else {
            SharedPreferences preferences = getSharedPreferences();
            if (preferences == null) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                final String label = channel.getLabel();
                final boolean canTransmit = channel.canTransmit();
                final boolean subscribed = channel.isSubscribed();
                String key = getKey();
                Resources resources = getContext().getResources();
                editor.putString(key, label);
                editor.putBoolean(key + resources.getString(R.string._can_transmit), canTransmit);
                editor.putBoolean(key + resources.getString(R.string._subscribe), subscribed);
                editor.apply();
            }
        }
    }

    // Apply to the Preference elements the settings that are either saved or built from the channel number.
    private void applyChannel(Channel channel) {
        // A null channel leaves the fields as they were but still refreshes the title, summary and
        // views.
        if (channel != null) {
            subscribed = channel.isSubscribed();
            canTransmit = channel.canTransmit();
            label = channel.getLabel();
        }
        updateTitleAndSummary();
        refreshViews();
    }

    private void updateTitleAndSummary(){
        // Example: channel 4 with label "Ops" gives the channel_number string, then "4 - Ops". An
        // empty label drops the suffix.
        String titleToDisplay = getContext().getResources().getString(R.string.channel_number)
                + parseChannelNumber();
        if (!TextUtils.isEmpty(label)) {
            titleToDisplay += " - " + label;
        }
        String channelSummary = buildSummary();
        setTitle(titleToDisplay);
        setSummary(channelSummary);
        Logger.info("PTT", LOG_TAG, "setTitleAndSummary", "titleToDisplay: " + titleToDisplay +
                "   ChannelSummary: " + channelSummary);
    }


    @Override
    public void onBindDialogView(View view) {
        titleEditText = view.findViewById(R.id.title_edittext);
        transmitSwitch = view.findViewById(R.id.channel_transmit_switch);
        subscribeSwitch = view.findViewById(R.id.channel_subs_switch);

        // Without a subscribe switch in the layout, this returns before refreshViews, so the other
        // views keep their layout defaults.
        if(subscribeSwitch == null) {
            return;
        }
        subscribeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // Only unchecking is checked. It compares the config's default channel number with the
            // number parsed from this preference's key.
            if(!isChecked) {
                // check if default channel
                PttConfigHelper pttConfigHelper = PttConfigHelper.getInstance();
                int channelNumber = parseChannelNumber();
                int defaultChannel = pttConfigHelper.getDefaultChannel();

                if(defaultChannel == channelNumber) {
                    Logger.notice("PTT", LOG_TAG, "onCheckedChanged", "cannot unsubscribe from default channel");
                    // Not cancelable, so the user must press OK, whose handler re-checks the
                    // switch; the default channel cannot be left unsubscribed in this dialog.
                    new AlertDialog.Builder(getContext())
                            .setTitle(getContext().getResources().getString(R.string.ptt_channel_configuration))
                            .setMessage(getContext().getResources().getString(R.string.ptt_default_channel_unsubscribe))
                            .setPositiveButton(android.R.string.ok, this::onResubscribeConfirmed)
                            .setCancelable(false)
                            .show();
                }
            }
        });

        refreshViews();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Not used.
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored; the views are read and a save is attempted whenever this
        // callback runs.
        Channel channel = readChannelFromViews();

        // Title and summary are rebuilt from the fields readChannelFromViews just set, before the
        // save, so they change even when nothing is written.
        updateTitleAndSummary();
        saveChannel(channel);
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Requires an exact SavedState class match. Null, or state of any other class, is passed
        // entirely to the superclass and the fields are untouched.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        applyChannel(savedState.channel);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Persistent preferences reload from storage in onSetInitialValue, so only non-persistent
        // ones carry the channel in saved state.
        if (isPersistent()) {
            return superState;
        }

        SavedState savedState = new SavedState(superState);
        savedState.channel = new Channel(parseChannelNumber(), label, canTransmit, subscribed);
        return savedState;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        super.onSetInitialValue(defaultValue);
        // The order is fixed: default built from the key, then stored override, then applied to
        // fields, title, summary and views.
        final Channel defaultChannel = buildChannelFromKey();
        final Channel channel = resolveChannel(defaultChannel);
        applyChannel(channel);
    }

    /**
     * OK handler of the default-channel alert. That alert is only shown from the switch's own
     * listener, so subscribeSwitch is non-null here. Re-checking fires the listener with isChecked
     * true, which does nothing.
     */
    private void onResubscribeConfirmed(DialogInterface dialog, int which) {
        subscribeSwitch.setChecked(true);
    }

    /**
     * Wraps the superclass state and appends the channel as a nested Parcelable after it. The
     * Parcel constructor reads them back in the same order.
     */
    static class SavedState extends Preference.BaseSavedState {
        Channel channel;

        SavedState(Parcel source) {
            super(source);
            // Channel's class loader is passed so the nested Channel can be instantiated when the
            // state is restored.
            this.channel = source.readParcelable(Channel.class.getClassLoader());
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(channel, flags);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    /**
     * {@link PreferenceDataStore} implementation with specific access to {@link Channel}
     * information.
     */
    static class ChannelStore extends PreferenceDataStore {

        /**
         * Overrides none of PreferenceDataStore's get or put methods. The preference checks the
         * store's type and calls findChannel and storeChannel directly.
         */
        private final PttConfigHelper configHelper = PttConfigHelper.getInstance();

        Channel findChannel(String key, Channel defaultChannel) {
            if (key != null) {
                Channel storedChannel = configHelper.getChannel(key);
                if (storedChannel != null) {
                    defaultChannel = storedChannel;
                }
            }
            return defaultChannel;
        }

        void storeChannel(String key, Channel channel) {
            if (key != null && channel != null) {
                // The key is only null-checked and not passed on; PttConfigHelper receives the
                // channel itself.
                configHelper.saveChannel(channel);
            }
        }
    }
    @Override
    public void onDialogCreated(Dialog dialog) {
        // Not used.
    }

    @Override
    public androidx.appcompat.app.AlertDialog.Builder onPrepareDialogBuilder(androidx.appcompat.app.AlertDialog.Builder builder) {
        // Not used.
        return null;
    }

    @Override
    public void onNegativeClick(DialogInterface dialog, int which) {
        // Not used.
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Not used
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }
}
