/*
 * Boots Robolectric with PTT as the application class, as the manifest declares it, and checks its
 * instance, package and string resources, that its notification helper exists and that the default
 * channel is subscribed once start-up has run.
 */
package com.welviro.slnkptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cisco.ptt.R;
import com.welviro.slnkptt.utils.PttConfigHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = PTT.class)
public class PttApplicationTest {

    @Test
    public void applicationComesUpFromTheManifestWithItsResources() {
        Application app = RuntimeEnvironment.getApplication();
        // PTT.getInstance returns the very object Robolectric created, so the instance is set
        // while the application is created.
        assertSame(app, PTT.getInstance());
        assertEquals(R.class.getPackage().getName(), app.getPackageName());
        assertEquals("PTT", app.getString(R.string.app_name));
        // the main-process set-up ran: the default channel is subscribed after start
        assertNotNull(PTT.getInstance().getNotificationHelper());
        PttConfigHelper config = PttConfigHelper.getInstance();
        assertTrue(config.isChannelSubscribed(config.getDefaultChannel()));
    }
}
