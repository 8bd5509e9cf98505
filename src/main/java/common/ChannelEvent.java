package common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * One collection of the app's configuration key sets (CollectConfigsBroadcastReceiver): the sets
 * are put into the record and written when the event is released. Also names the alert type the
 * phone app is asked to play for a new PTT call (PttAudioPcmPlayer).
 */
public class ChannelEvent {

    public enum AlertType {
        ALERT_TYPE_NEW_PTT
    }

    public static final AlertType ALERT_TYPE_NEW_PTT = AlertType.ALERT_TYPE_NEW_PTT;

    private final SharedPreferences.Editor editor;

    public ChannelEvent(Context context) {
        this.editor = context.getSharedPreferences(CodecType.getRecordName(context), Context.MODE_PRIVATE).edit();
    }

    void put(String name, Set<String> keys) {
        editor.putStringSet(name, keys);
    }

    /**
     * Writes what was collected; the event is not used afterwards.
     */
    public void release() {
        editor.commit();
    }
}
