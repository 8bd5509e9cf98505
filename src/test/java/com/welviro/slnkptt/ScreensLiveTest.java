/*
 * Drives the main screen and settings screen against a running PttJobService, with audio sent by
 * the external handset process. Each test builds a PttTestBed, may adjust settings, then calls
 * open(), which connects Wi-Fi, opens PTTActivity (which starts the service) and sends the
 * connectivity broadcast. It then starts a talking handset and polls with bed.await until the
 * views or PttData show the expected result. tearDown closes the bed, which stops the service and
 * handset and resets the shared statics that would otherwise leak into the next test.
 */
package com.welviro.slnkptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.ptt.R;
import com.welviro.preferenceui.PreferenceStore;
import com.welviro.preferenceui.views.SlnkAlertDialog;
import com.welviro.slnkptt.activities.PTTActivity;
import com.welviro.slnkptt.models.Channel;
import com.welviro.slnkptt.settings.SettingsActivity;
import com.welviro.slnkptt.utils.PttConfigHelper;

import host.DeviceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen and the settings with the service that the main screen starts: Alice on
 * channel 4 (PttTestBed), another handset talking on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensLiveTest {
    /**
     * Every test assigns this first, because tearDown calls close on it unconditionally and would
     * throw if it were still null.
     */
    private PttTestBed bed;
    private PTTActivity screen;

    @After
    public void tearDown() throws Exception {
        bed.close();
    }

    /** Opens the main screen, which starts the service, and reports Wi-Fi up. */
    private void open() {
        // Wi-Fi is connected before the screen opens, matching PttTestBed.start, which connects
        // before startService.
        bed.host.connectWifi();
        screen = bed.host.openMainScreen().get();
        // The connectivity broadcast goes out only after the screen, and so the service, exists;
        // the 300 ms run gives the service time to act on it.
        bed.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        bed.host.run(300);
    }

    @Test
    public void tappingAChannelMakesItTheFocusChannelOnTheToolbarAndTransmitTab() throws Exception {
        bed = new PttTestBed(true);
        // Channel 2 is saved before the screen opens, so it appears as a row labelled Ops next to
        // the default channel 4.
        PttConfigHelper.getInstance().saveChannel(new Channel(2, "Ops", true, true));
        open();
        // Channel 4 has no saved name, so the toolbar shows its generic label.
        assertTrue(DeviceHost.visibleTexts(screen).contains("Current channel: Channel 4"));

        // Bob talks on channel 4; while it waits after the talk, the focus moves away and its row
        // shows the transmit id.
        bed.handset(true, 1000);
        // A receive ends about 3 s after the last audio, so a 1000 ms talk reaches WAITING after
        // roughly 4 s, inside the 6 s limit.
        assertTrue(bed.await(() -> bed.state() == ChannelState.PTT_CHAN_STATE_WAITING, 6000));
        // row returns null when no laid-out row has this label, so a missing row fails here with a
        // NullPointerException.
        row("Ops").performClick();
        bed.host.run(200);
        assertEquals(2, PttData.getFocusChannel());
        assertTrue(DeviceHost.visibleTexts(screen).contains("Current channel: Ops"));
        // The transmit tab shows the generic channel label, while the toolbar above shows the
        // saved name.
        assertEquals("Channel 2", ((TextView) screen.findViewById(R.id.transmit_channel_text)).getText().toString());
        // Channel 4 has lost the focus but is still waiting after the talk, so its row still shows
        // the far transmit id.
        assertEquals(View.VISIBLE, row("Channel 4").findViewById(R.id.transmit_id_text).getVisibility());
    }

    /** The channel list's row with this label. */
    private View row(String label) {
        // getChildCount counts only the attached row views, so a row scrolled out of view is not
        // found.
        RecyclerView rows = screen.findViewById(R.id.channel_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (label.equals(((TextView) rows.getChildAt(i).findViewById(R.id.channel_label_text)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aReceiveIsListedInTheActivityTabAndClearRecentEmptiesIt() throws Exception {
        bed = new PttTestBed(true);
        open();
        // A 1500 ms talk gives the history list at least one receive entry well within the 6 s
        // wait.
        bed.handset(true, 1500);
        ListView history = screen.findViewById(R.id.history_list);
        assertTrue(bed.await(() -> history.getCount() > 0, 6000));
        assertTrue(DeviceHost.visibleTexts(screen).contains("Bob"));

        shadowOf(screen).clickMenuItem(R.id.clear_recent);
        // Clear recent first asks for confirmation; this takes the newest dialog and confirms it.
        SlnkAlertDialog ask = (SlnkAlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clearing runs only after this settle; checking the list earlier could still see the
        // entry.
        bed.host.settle();
        assertEquals(0, history.getCount());
        assertTrue(PttData.getTransmissions().isEmpty());
    }

    @Test
    public void theIgnoreButtonShowsWhileAChannelTalksAndIgnoresIt() throws Exception {
        bed = new PttTestBed(true);
        open();
        View ignore = screen.findViewById(R.id.ignore_button);
        // The 4000 ms talk keeps the channel active long enough for the button to appear and be
        // clicked before the receive ends.
        bed.handset(true, 4000);
        assertTrue(bed.await(() -> ignore.getVisibility() == View.VISIBLE, 6000));

        ignore.performClick();
        assertTrue(bed.await(() -> PttData.isChannelBusy(PttTestBed.CHANNEL), 6000));
        // Ignoring marks the channel busy and lets the audio engine wind down to FINALIZED.
        assertTrue(bed.await(() -> PttStateManager.getEngineState() == AudioStreamState.FINALIZED, 6000));
    }

    @Test
    public void aNewMulticastAddressFromSettingsResetsTheReceiver() throws Exception {
        bed = new PttTestBed(true);
        // The empty address is stored after the bed's settings but before the service starts, so
        // the service starts with no usable address.
        PreferenceStore.getInstance(bed.app).putString(bed.app.getString(R.string.multicast_address), "");
        open();
        bed.handset(true, 500);
        // await returns false once 1500 ms pass, which here shows the 500 ms talk was never
        // received.
        assertFalse(bed.await(() -> bed.state() == ChannelState.PTT_CHAN_STATE_RECEIVE, 1500));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        bed.host.settle();
        // This local screen is the settings fragment and hides the field of the same name for the
        // rest of this method.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_content);
        ((EditTextPreference) screen.findPreference(bed.app.getString(R.string.multicast_address))).setText("127.0.0.1");
        // The change notifier passes the change on after 1 s.
        bed.host.run(1500);

        // The first talk has ended by now, so a new 3000 ms talk is needed to check reception on
        // the new address.
        bed.handset(true, 3000);
        assertTrue(bed.await(() -> bed.state() == ChannelState.PTT_CHAN_STATE_RECEIVE, 6000));
    }
}
