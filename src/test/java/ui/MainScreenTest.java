package ui;

import static org.junit.Assert.assertEquals;

import com.welviro.slnkptt.activities.PTTActivity;
import com.welviro.slnkptt.models.Channel;
import com.welviro.slnkptt.utils.PttConfigHelper;
import com.welviro.preferenceui.PreferenceStore;

import host.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void probe() throws Exception {
        DeviceHost host = new DeviceHost();
        host.connectWifi();
        PreferenceStore.getInstance(host.app()).putBoolean("enable_ptt", true);
        PreferenceStore.getInstance(host.app()).putString("username", "Alice");
        PttConfigHelper.getInstance().saveChannel(new Channel(1, "", true, true));
        PttConfigHelper.getInstance().saveChannel(new Channel(2, "Ops", true, true));
        ActivityController<PTTActivity> screen = host.openMainScreen();
        host.run(1000);
        System.out.println("PROBE texts: " + DeviceHost.visibleTexts(screen.get()));
        Process p = new ProcessBuilder("target/native/handset", "talk", "-a", "127.0.0.1", "-p", "127.0.0.2", "-c", "2", "-n", "Bob", "-s", "77", "/dev/zero").redirectErrorStream(true).start();
        for (int i = 0; i < 10; i++) {
            host.run(200);
            System.out.println("PROBE " + i + " texts: " + DeviceHost.visibleTexts(screen.get()) + " ignore=" + screen.get().findViewById(com.cisco.ptt.R.id.ignore_button).getVisibility());
        }
        p.waitFor();
        System.out.println("PROBE handset: " + new String(p.getInputStream().readAllBytes()));
        host.run(4000);
        System.out.println("PROBE end texts: " + DeviceHost.visibleTexts(screen.get()));
        DeviceHost.screenshot(screen.get(), new java.io.File("target/probe.png"));
    }
}
