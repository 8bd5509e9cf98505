/*
 * Drives the main screen through `DeviceHost` while PTT is off. Before each test, channels 1 and 2
 * are saved, and the tests then open the screen. Each test then clicks views, long-presses rows,
 * answers the permission request or picks menu items. Results are read from the views, from
 * `PttConfigHelper`, from the latest dialog, and from the activity intents Robolectric records as
 * started.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.ptt.R;
import com.google.android.material.tabs.TabLayout;
import com.welviro.preferenceui.views.SlnkToolbar;
import com.welviro.slnkptt.activities.About;
import com.welviro.slnkptt.activities.PTTActivity;
import com.welviro.slnkptt.models.Channel;
import com.welviro.slnkptt.settings.SettingsActivity;
import com.welviro.slnkptt.utils.PttConfigHelper;

import app.permission.PermissionUtils;
import host.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The main screen without a running service (PTT is off). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own host.
     */
    private final DeviceHost host = new DeviceHost();
    private PTTActivity screen;

    @Before
    public void channelsOneAndTwo() {
        // Saved before the screen opens, so that the list is built from them. The first channel
        // has an empty label, and the tests expect it to show as "Channel 1"; the second shows its
        // label.
        PttConfigHelper.getInstance().saveChannel(new Channel(1, "", true, true));
        PttConfigHelper.getInstance().saveChannel(new Channel(2, "Ops", true, true));
    }

    private void open() {
        // Every test except the permission one opens the screen through the host.
        screen = host.openMainScreen().get();
    }

    private RecyclerView channelList() {
        return screen.findViewById(R.id.channel_list);
    }

    private Intent nextStarted() {
        // Robolectric removes the intent it returns, so consecutive calls yield the started
        // activities in order, as the menu test relies on.
        return shadowOf(host.app()).getNextStartedActivity();
    }

    @Test
    public void showsTheToolbarThreeTabsAndTheChannelList() {
        open();
        assertEquals("PTT", ((SlnkToolbar) screen.findViewById(R.id.ptt_activiy_toolbar)).getTitle());
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Channels", tabs.getTabAt(2).getContentDescription());
        // Two saved channels give two rows.
        assertEquals(2, channelList().getChildCount());
        assertTrue(DeviceHost.visibleTexts(screen).containsAll(Arrays.asList("Channel 1", "Ops")));
    }

    @Test
    public void longPressAndSetAsDefaultStoreTheDefaultChannelAndMoveTheStar() {
        open();
        // Row 1 is the second channel.
        channelList().getChildAt(1).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set as default channel", ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        // The new default is stored at once, before the screen reflects it.
        assertEquals(2, PttConfigHelper.getInstance().getDefaultChannel());
        // The settings change reaches the screen through the change notifier (1 s later).
        host.run(1500);
        // After the notifier has run, the star marker is hidden on row 0 and shown on row 1.
        assertEquals(View.GONE, channelList().getChildAt(0).findViewById(R.id.default_channel_image).getVisibility());
        assertEquals(View.VISIBLE, channelList().getChildAt(1).findViewById(R.id.default_channel_image).getVisibility());
    }

    @Test
    public void withPttDisabledTheSnackbarShowsAndItsActionOpensSettings() {
        open();
        TextView text = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        // No service runs and PTT is off, so the snackbar shows this text as soon as the screen
        // opens.
        assertEquals("PTT is turned off.", text.getText().toString());
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aRefusedPermissionShowsTheRationaleWhoseButtonOpensTheAppDetails() {
        // Built directly rather than through the host, so that the permission request stays open
        // for the test to answer.
        screen = Robolectric.buildActivity(PTTActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The result array matches the request's length, so every requested permission is refused.
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        // Lets posted work run so that the rationale dialog appears.
        host.settle();

        assertTrue(PermissionUtils.dialog.isShowing());
        assertEquals(host.app().getString(R.string.permission_msg_for_android_t),
                ((TextView) PermissionUtils.dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button must start the system details screen for this package.
        PermissionUtils.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + host.app().getPackageName(), details.getDataString());
        // The dialog stays up until the permissions are granted.
        assertTrue(PermissionUtils.dialog.isShowing());
    }

    @Test
    public void settingsAndAboutOpenFromTheMenu() {
        open();
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        // Each `nextStarted` call consumes one intent, so the second assertion sees only the About
        // activity.
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.about);
        assertEquals(About.class.getName(), nextStarted().getComponent().getClassName());
    }
}
