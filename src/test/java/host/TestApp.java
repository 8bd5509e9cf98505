package host;

import android.os.Handler;

import com.welviro.slnkptt.PTT;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app for tests (robolectric.properties): Robolectric keeps static fields from one test to the
 * next, so the app's singletons are cleared, and the old settings-change notifier stopped, before
 * the app starts again.
 */
public class TestApp extends PTT {
    private static final String[] SINGLETONS = {"app.telecom.PhoneAccountRegistrar", "app.ptt.service.ActivityRegistry",
            "app.ptt.service.BinderRegistry", "ptt.handlers.WaitingToneController", "com.welviro.preferenceui.PreferenceStore",
            "com.welviro.preferenceui.RingtoneHelper", "com.welviro.slnkptt.connectionservice.PTTConnectionService",
            "com.welviro.slnkptt.utils.NetworkStatistics", "com.welviro.slnkptt.utils.PttConfigHelper"};
    /**
     * Earlier apps' account registrars stay reachable, as the one registrar does in the app's
     * process: one collected would unregister its account, which is also this app's.
     */
    private static final List<Object> REGISTRARS = new ArrayList<>();

    @Override
    public void onCreate() {
        try {
            Class<?> registryClass = dropActivityRegistry();
            ((Map<?, ?>) field(registryClass, "observers").get(null)).clear();
            REGISTRARS.add(field(Class.forName(SINGLETONS[0]), "instance").get(null));
            for (String name : SINGLETONS) {
                field(Class.forName(name), "instance").set(null, null);
            }
            field(Class.forName("androidx.localbroadcastmanager.content.LocalBroadcastManager"), "mInstance").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /**
     * Stops the settings-change notifier's thread and drops the registry, so the next getInstance
     * makes a new one, as at the app's start. Returns the registry's class.
     */
    public static Class<?> dropActivityRegistry() throws ReflectiveOperationException {
        Class<?> registryClass = Class.forName("app.ptt.service.ActivityRegistry");
        Object registry = field(registryClass, "instance").get(null);
        if (registry != null) {
            Object thread = field(registryClass, "notifierThread").get(registry);
            ((Handler) field(thread.getClass(), "handler").get(thread)).getLooper().quit();
        }
        field(registryClass, "instance").set(null, null);
        return registryClass;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
