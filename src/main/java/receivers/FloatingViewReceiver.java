/*
 * Forwards push-to-talk button events from a broadcast to FloatingViewService. The event name in
 * the broadcast's extra is logged, and for the init and start events it is passed to the service
 * as its state extra.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welviro.slnkptt.FloatingViewService;
import logging.Logger;

import java.lang.invoke.MethodHandles;

public class FloatingViewReceiver extends BroadcastReceiver {
    private static final String logTag = MethodHandles.lookup().lookupClass().getName();

    public FloatingViewReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra and events other than the two listed are ignored.
        String eventExtra = intent.getStringExtra("cisco.intent.extra.EVENT");
        Logger.verbose("PTT", logTag, "rcvrButtonPttAction", "extra:" + eventExtra);
        if (eventExtra == null) {
            return;
        }
        switch (eventExtra) {
            case "PTT_INIT":
                Logger.verbose("PTT", logTag, "rcvrButtonPttAction", "PTT_INIT");
                // Both handled cases build the same intent. Only the logged label differs, and the
                // service receives the event string itself.
                Intent serviceIntent = new Intent(context, FloatingViewService.class);
                serviceIntent.putExtra("state", eventExtra);
                context.startService(serviceIntent);
                break;
            case "PTT_START":
                Logger.verbose("PTT", logTag, "rcvrButtonPttAction", "PTT_START");
                // The variable declared in the previous case is reassigned here, because switch
                // cases share one scope.
                serviceIntent = new Intent(context, FloatingViewService.class);
                serviceIntent.putExtra("state", eventExtra);
                context.startService(serviceIntent);
                break;
        }
    }
}
