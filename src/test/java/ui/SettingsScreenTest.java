/*
 * Tests the Settings screen. Before each test, PTT is turned on, a user name is stored, channels 1
 * and 2 are saved with 2 as the default, and only then is `SettingsActivity` built, so that it
 * reads these values. `shown` settles pending work and fetches whichever preference fragment
 * currently fills the content area, because opening the channel list replaces it. `channelDialog`
 * uses `shown` twice: first to open the channel list, then to click one channel row. The tests
 * check stored and changed values, the default-channel list, saving from a channel dialog, the
 * warning when unsubscribing the default channel, back and up navigation, and the About screen.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.cisco.ptt.R;
import com.welviro.preferenceui.PreferenceStore;
import com.welviro.preferenceui.PreferenceValueType;
import com.welviro.preferenceui.views.SlnkToolbar;
import com.welviro.slnkptt.activities.About;
import com.welviro.slnkptt.models.Channel;
import com.welviro.slnkptt.settings.ChannelSetupDialogPreference;
import com.welviro.slnkptt.settings.SettingsActivity;
import com.welviro.slnkptt.settings.SlnkDefaultChannelPreference;
import com.welviro.slnkptt.utils.PttConfigHelper;

import host.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The Settings screen, the channel setup with its dialog, and About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final DeviceHost host = new DeviceHost();
    /**
     * Fetched once per test instance and shared by the setup and the assertions.
     */
    private final PttConfigHelper config = PttConfigHelper.getInstance();
    private SettingsActivity settings;

    @Before
    public void storedSettings() {
        PreferenceStore store = PreferenceStore.getInstance(host.app());
        store.putBoolean("enable_ptt", true);
        store.putString("username", "Alice");
        config.saveChannel(new Channel(1, "", true, true));
        config.saveChannel(new Channel(2, "Ops", false, true));
        // Channel 2 is the default, which the summary and unsubscribe tests depend on.
        config.setDefaultChannel(2);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private PreferenceFragmentCompat shown() {
        // Pending fragment transactions must run first, or the lookup would return the previous
        // fragment.
        host.settle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_content);
    }

    private String title() {
        return ((SlnkToolbar) settings.findViewById(R.id.ptt_settings_toolbar)).getTitle();
    }

    /** Opens the channel list and the dialog of a channel. */
    private AlertDialog channelDialog(String key) {
        // Clicking the channel setup entry swaps in the channel list, so the second `shown` call
        // finds the row in the new fragment.
        shown().findPreference(settings.getString(R.string.key_channel_setup)).performClick();
        shown().findPreference(key).performClick();
        host.settle();
        // The channel dialog is the appcompat type, unlike the warning dialog read through
        // `ShadowAlertDialog`.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void preferencesShowTheStoredValuesAndStoreNewOnesWithANotice() {
        PreferenceFragmentCompat screen = shown();
        assertTrue(((SwitchPreferenceCompat) screen.findPreference("enable_ptt")).isChecked());
        EditTextPreference name = screen.findPreference("username");
        assertEquals("Alice", name.getSummary());
        List<Uri> notices = new ArrayList<>();
        // Counts change notices for the username URI, including its descendants, to prove that one
        // edit sends exactly one.
        host.app().getContentResolver().registerContentObserver(
                PreferenceStore.getInstance(host.app()).getUri(PreferenceValueType.of("x"), "username"), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        notices.add(uri);
                    }
                });

        // Setting the text stores it through the preference; settling lets the store write and
        // notify.
        name.setText("Carol");
        host.settle();
        assertEquals("Carol", config.getUsername());
        assertEquals(1, notices.size());
        // Another app turns PTT off: the switch shows it.
        PreferenceStore.getInstance(host.app()).putBoolean("enable_ptt", false);
        host.settle();
        // The fragment fetched earlier reflects a value written straight to the store.
        assertFalse(((SwitchPreferenceCompat) screen.findPreference("enable_ptt")).isChecked());
    }

    @Test
    public void theDefaultChannelListOffersTheConfiguredChannels() {
        SlnkDefaultChannelPreference preference = shown().findPreference("default_channel");
        // The channel with an empty label shows its number only, while a labelled one gets " - "
        // and its label appended.
        assertArrayEquals(new CharSequence[]{"Channel 1", "Channel 2 - Ops"}, preference.getEntries());
        assertEquals("Channel 2 - Ops", preference.getSummary());
        // The string value "1" is stored as the integer 1.
        preference.setValue("1");
        assertEquals(1, config.getDefaultChannel());
    }

    @Test
    public void theChannelDialogSavesLabelMayTransmitAndSubscribedAndTheListShowsThem() {
        // Only channels 1 and 2 were saved, yet the list must still offer a row for channel 3.
        AlertDialog dialog = channelDialog("channel3");
        assertEquals("Channels", title());
        ((EditText) dialog.findViewById(R.id.title_edittext)).setText("Base");
        ((Switch) dialog.findViewById(R.id.channel_transmit_switch)).setChecked(false);
        ((Switch) dialog.findViewById(R.id.channel_subs_switch)).setChecked(true);
        // The positive button saves the label and both switches.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        Channel saved = config.getChannel("channel3");
        assertEquals("Base", saved.getLabel());
        assertFalse(saved.canTransmit());
        assertTrue(saved.isSubscribed());
        // Looked up again so that the row shows the saved values.
        ChannelSetupDialogPreference row = shown().findPreference("channel3");
        assertEquals("Channel 3 - Base", row.getTitle());
        // The summary maps transmit false to "No" and subscribed true to "Yes".
        assertEquals("Transmit: No, Subscribed: Yes", row.getSummary());
    }

    @Test
    public void unsubscribingTheDefaultChannelWarnsAndKeepsItSubscribed() {
        // Channel 2 is the default set in `storedSettings`.
        AlertDialog dialog = channelDialog("channel2");
        Switch subscribed = dialog.findViewById(R.id.channel_subs_switch);
        assertTrue(subscribed.isChecked());
        // Unchecking the default channel's switch immediately raises a framework warning dialog on
        // top of the channel dialog.
        subscribed.setChecked(false);

        android.app.AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.ptt_default_channel_unsubscribe), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Confirming the warning turns the switch back on, so the default channel stays
        // subscribed.
        assertTrue(subscribed.isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Saving the dialog afterwards keeps the stored subscription.
        assertTrue(config.isChannelSubscribed(2));
    }

    @Test
    public void backLeavesTheChannelListAndUpLeavesSettings() {
        channelDialog("channel1").dismiss();
        // The dialog must be dismissed first; back then pops the channel list, and the title and
        // the user name entry return.
        settings.onBackPressed();
        assertEquals("PTT settings", title());
        assertTrue(shown().findPreference("username") != null);
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        // The up button is an `ImageButton` child of the toolbar; every such child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aboutShowsVersionDeviceOsAndItsLinks() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        List<String> texts = DeviceHost.visibleTexts(about);
        // Each value ends in a space, and the list itself is the failure message, so a mismatch
        // shows every text.
        assertTrue(texts.toString(), texts.containsAll(List.of("Version : 1.0 ", "Manufacturer : " + Build.MANUFACTURER + " ",
                "Model : " + Build.MODEL + " ", "Android version : " + Build.VERSION.RELEASE + " ",
                "Website", "Privacy policy", "Help", "Support", "Licences")));
        // The link's URL is kept in its tag.
        assertEquals(about.getString(R.string.help_link_url), about.findViewById(R.id.help_link).getTag());
        // The app that shows the links is not installed: the tap opens nothing.
        shadowOf(host.app()).checkActivities(true);
        // With `checkActivities` on, Robolectric throws when no activity handles the intent, so
        // this passes only if the click handler absorbs that.
        about.findViewById(R.id.help_link).performClick();
    }
}
