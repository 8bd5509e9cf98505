/*
 * Checks that the string resources fit the way changed settings are routed and the way setting
 * keys are collected. `route` builds the content URI a changed setting would have and walks
 * `ROUTES` in order, returning the entry name of the first key string that the URI contains. The
 * first test compares that result with the handler each stored key should reach. The second test
 * reads the five key arrays by name, then checks that no key sits in two arrays and that the
 * stored keys are all among them.
 */
package res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.cisco.ptt.R;
import com.welviro.slnkptt.utils.PttConfigHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The resources the code finds by name or by substring: setting keys and the collected key arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** ActivityRegistry tests a changed URI with contains() in this order; the first hit wins. */
    private static final int[] ROUTES = {R.string.enable_ptt, R.string.default_channel, R.string._subscribe,
            R.string.channel, R.string.multicast_address, R.string.codec, R.string.username, R.string.headset_type};

    /**
     * The URI always uses the string type segment, whatever the key's real type. The method
     * returns null when no route key is a substring of the URI.
     */
    private String route(Resources res, String key) {
        String uri = "content://" + RuntimeEnvironment.getApplication().getPackageName() + "/string/preferences/" + key;
        for (int id : ROUTES) {
            if (uri.contains(res.getString(id))) {
                return res.getResourceEntryName(id);
            }
        }
        return null;
    }

    @Test
    public void everyStoredKeyReachesItsOwnHandler() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (String key : PttConfigHelper.getInstance().getPreferenceKeys()) {
            String expected = null;
            // A key made of the channel string followed by digits goes to `_subscribe` if it ends
            // in that string and to `channel` otherwise. A key matching neither this pattern nor a
            // route key keeps null, which `route` must also return.
            if (key.matches(res.getString(R.string.channel) + "\\d+.*")) {
                expected = key.endsWith(res.getString(R.string._subscribe)) ? "_subscribe" : "channel";
            }
            // An exact match with a route key overrides the pattern result, because that key must
            // reach its own handler.
            for (int id : ROUTES) {
                if (key.equals(res.getString(id))) {
                    expected = res.getResourceEntryName(id);
                }
            }
            assertEquals(key, expected, route(res, key));
        }
    }

    @Test
    public void collectedKeyArraysHoldEveryKeyOnce() {
        Context context = RuntimeEnvironment.getApplication();
        Set<String> all = new HashSet<>();
        int count = 0;
        for (String name : new String[]{"hiddenKeys", "userKeysString", "userKeysBoolean", "userKeysInteger", "userKeysLong"}) {
            String[] keys = context.getResources().getStringArray(
                    context.getResources().getIdentifier(name, "array", context.getPackageName()));
            all.addAll(Arrays.asList(keys));
            count += keys.length;
        }
        // If a key were in two arrays, the set would be smaller than the summed lengths. For
        // example, arrays of 3 and 2 sharing one key give a set of 4 against a count of 5.
        assertEquals("a key in two sets", all.size(), count);
        // The arrays may hold more keys than the stored ones; only coverage is checked.
        assertTrue(all.containsAll(PttConfigHelper.getInstance().getPreferenceKeys()));
    }
}
