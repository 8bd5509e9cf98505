package common;

import android.content.Context;

import java.util.ArrayList;
import java.util.Set;

/**
 * Records the configuration key sets that CollectConfigsBroadcastReceiver gathers, each under the
 * name of the array it came from, in the shared preferences file named by getRecordName.
 */
public final class CodecType {

    /**
     * The order of the sets in the collected data: hidden, string, boolean, integer, long.
     */
    public static final String[] KEY_SETS = {"hiddenKeys", "userKeysString", "userKeysBoolean", "userKeysInteger", "userKeysLong"};

    private CodecType() {
    }

    public static String getRecordName(Context context) {
        return context.getPackageName() + "_config_keys";
    }

    public static void collectKeys(Context context, ChannelEvent channelEvent, ArrayList<Set<String>> data) {
        for (int i = 0; i < KEY_SETS.length && i < data.size(); i++) {
            channelEvent.put(KEY_SETS[i], data.get(i));
        }
    }
}
