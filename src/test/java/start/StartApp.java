package start;

import android.content.ContentValues;
import android.net.Uri;

import com.welviro.slnkptt.PTT;
import com.welviro.slnkptt.activities.PTTActivity;

import host.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Starts the app as a device would (README: "Start"): the application from the manifest, a
 * connected Wi-Fi network, the main screen opened with its permissions allowed. Prints the screen's
 * texts and saves target/start.png; with -Dseconds=N it keeps running that long (so that another
 * handset can talk to it) and saves target/start-after.png. -Dsettings=key=value,... first writes
 * settings through the app's settings provider, as another app on the device would. -Dptt=MS
 * holds the hardware PTT key for MS milliseconds once the screen is open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PTT.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        DeviceHost host = new DeviceHost();
        host.grantInstallPermissions();
        host.registerManifestReceivers();
        host.connectWifi();
        for (String setting : System.getProperty("settings", "").split(",")) {
            if (setting.contains("=")) {
                writeSetting(host, setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
            }
        }
        ActivityController<PTTActivity> screen = host.openMainScreen();
        host.run(500);
        System.out.println("Screen texts: " + DeviceHost.visibleTexts(screen.get()));
        DeviceHost.screenshot(screen.get(), new File("target/start.png"));
        long ptt = Long.getLong("ptt", 0L);
        if (ptt > 0) {
            // The service takes in the settings a second after they change.
            host.run(1000);
            host.pttKey("longpress");
            host.run(ptt);
            host.pttKey("keyrelease");
        }
        long seconds = Long.getLong("seconds", 0L);
        if (seconds > 0) {
            host.run(seconds * 1000);
            System.out.println("Screen texts: " + DeviceHost.visibleTexts(screen.get()));
            DeviceHost.screenshot(screen.get(), new File("target/start-after.png"));
        }
    }

    /** true/false are booleans, whole numbers integers, anything else a string. */
    private static void writeSetting(DeviceHost host, String key, String value) {
        String type = value.matches("true|false") ? "boolean" : value.matches("-?\\d+") ? "integer" : "string";
        ContentValues values = new ContentValues();
        values.put("value", value);
        host.app().getContentResolver().update(Uri.parse("content://" + host.app().getPackageName() + "/" + type
                + "/preferences/" + key), values, null, null);
    }
}
