package start;

import com.welviro.slnkptt.activities.PTTActivity;

import host.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Starts the app as a device would (README: "Start"): the application from the manifest, a
 * connected Wi-Fi network, the main screen opened with its permissions allowed. Prints the screen's
 * texts and saves target/start.png; with -Dseconds=N it keeps running that long (so that another
 * handset can talk to it) and saves target/start-after.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        DeviceHost host = new DeviceHost();
        host.connectWifi();
        ActivityController<PTTActivity> screen = host.openMainScreen();
        host.run(500);
        System.out.println("Screen texts: " + DeviceHost.visibleTexts(screen.get()));
        DeviceHost.screenshot(screen.get(), new File("target/start.png"));
        long seconds = Long.getLong("seconds", 0L);
        if (seconds > 0) {
            host.run(seconds * 1000);
            System.out.println("Screen texts: " + DeviceHost.visibleTexts(screen.get()));
            DeviceHost.screenshot(screen.get(), new File("target/start-after.png"));
        }
    }
}
