package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welviro.slnkptt.PTT;
import com.welviro.slnkptt.activities.PTTActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelecomManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.LockSupport;

/**
 * The device's part under Robolectric: what Android itself would do for the app. It grants the
 * install-time permissions and those the user is asked for, reports a connected Wi-Fi network,
 * gives the microphone, sends the PTT key as the device's key service, creates and starts the
 * services that the app starts and ends those that stop themselves, does Telecom's part in the
 * app's self-managed calls, and runs the main looper in step with real time.
 */
public final class DeviceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Context keyService;
    private final Set<Object> handledCalls = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<AudioRecord, Microphone> microphones = Collections.synchronizedMap(new WeakHashMap<>());
    private long lastRealTime = System.currentTimeMillis();

    public DeviceHost() {
        // The media player plays each sound the app opens (its short tones) for 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Each recorder the app builds hears the microphone from its own first read.
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record,
                r -> new Microphone(r.getSampleRate())));
    }

    /**
     * The device's microphone as each recorder hears it: a steady 1 kHz tone of amplitude 8000. A
     * blocking read returns once its samples would have been recorded at the recorder's rate,
     * counted from the first read.
     */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        private long start;
        private long samples;

        Microphone(int rate) {
            this.rate = rate;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            if (samples == 0) {
                start = System.nanoTime();
            }
            long recorded = start + (samples + size) * 1_000_000_000L / rate;
            for (long wait; (wait = recorded - System.nanoTime()) > 0; ) {
                LockSupport.parkNanos(wait);
            }
            for (int i = 0; i < size; i++, samples++) {
                data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * samples / rate));
            }
            return size;
        }
    }

    public Application app() {
        return app;
    }

    /**
     * Grants the install-time (normal) permissions that the manifest asks for, as Android does at
     * install, reading each one's protection level from the framework's own manifest.
     */
    public void grantInstallPermissions() throws Exception {
        List<String> requested = Arrays.asList(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        String android = "http://schemas.android.com/apk/res/android";
        try (XmlResourceParser framework = Resources.getSystem().getAssets().openXmlResourceParser("AndroidManifest.xml")) {
            for (int event = framework.next(); event != XmlPullParser.END_DOCUMENT; event = framework.next()) {
                if (event != XmlPullParser.START_TAG || !"permission".equals(framework.getName())) {
                    continue;
                }
                String name = framework.getAttributeValue(android, "name");
                if (requested.contains(name) && (framework.getAttributeIntValue(android, "protectionLevel", 0)
                        & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_NORMAL) {
                    shadowOf(app).grantPermissions(name);
                }
            }
        }
    }

    /**
     * Registers the receivers that the manifest declares for the intents of their filters, as
     * Android would deliver broadcasts to them (Robolectric reads them but does not deliver).
     */
    public void registerManifestReceivers() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS);
        for (ActivityInfo receiver : info.receivers) {
            ComponentName component = new ComponentName(app, receiver.name);
            BroadcastReceiver instance = (BroadcastReceiver) Class.forName(receiver.name).getDeclaredConstructor().newInstance();
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(component)) {
                app.registerReceiver(instance, filter, Context.RECEIVER_EXPORTED);
            }
        }
    }

    /**
     * The device's key service, a package of its own that holds PTT_UPDATE (which the app's key
     * receiver asks of its senders), sends the PTT key's broadcast: longpress, keyrelease.
     * (Robolectric hands a receiver the sender's context, so the service the key starts names the
     * key service's package; the host starts services by their class.)
     */
    public void pttKey(String press) throws Exception {
        if (keyService == null) {
            PackageInfo info = new PackageInfo();
            info.packageName = "host.keyservice";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.requestedPermissions = new String[] {"cisco.permission.PTT_UPDATE"};
            info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
            shadowOf(app.getPackageManager()).installPackage(info);
            keyService = app.createPackageContext(info.packageName, 0);
        }
        keyService.sendBroadcast(new Intent("com.apollo.intent.action.PTT_BUTTON").putExtra(Intent.EXTRA_TEXT, press));
        settle();
    }

    /** A connected Wi-Fi network, as the service looks it up through ConnectivityManager. */
    public void connectWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf(cm).addNetwork(cm.getActiveNetwork(), wifi);
    }

    /** Opens the launcher activity and answers its permission request as a user who allows all. */
    public ActivityController<PTTActivity> openMainScreen() {
        ActivityController<PTTActivity> controller = Robolectric.buildActivity(PTTActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        settle();
        return controller;
    }

    /** Creates each service the app started (once per class) and hands it the start intents. */
    public void deliverServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                continue;
            }
            ServiceController<? extends Service> controller = services.get(component.getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(component), intent).create();
                services.put(component.getClassName(), controller);
            }
            controller.withIntent(intent).startCommand(0, services.size());
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (intent.getComponent() != null) {
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            }
        }
        // A service that stopped itself is destroyed too.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            }
        }
    }

    /**
     * Telecom's part in the app's self-managed calls: lets each new call on the app's PhoneAccount
     * through, asks the app to show an incoming one, and reports the audio route that the app chose.
     */
    public void handleCalls() {
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        for (ShadowTelecomManager.OutgoingCallRecord call : telecom.getAllOutgoingCalls()) {
            if (isNewOwnCall(call, call.phoneAccount)) {
                reportAudioRoute(telecom.allowOutgoingCall(call));
            }
        }
        for (ShadowTelecomManager.IncomingCallRecord call : telecom.getAllIncomingCalls()) {
            if (isNewOwnCall(call, call.phoneAccount)) {
                Connection connection = telecom.allowIncomingCall(call);
                if (connection != null) {
                    connection.onShowIncomingCallUi();
                }
                reportAudioRoute(connection);
            }
        }
    }

    private boolean isNewOwnCall(Object call, PhoneAccountHandle account) {
        return handledCalls.add(call) && app.getPackageName().equals(account.getComponentName().getPackageName());
    }

    /** Telecom reports the route to each connection; the app may have handed it none (null). */
    private static void reportAudioRoute(Connection connection) {
        if (connection != null) {
            connection.onCallAudioStateChanged(new CallAudioState(false, PTT.getInstance().getAudioRoute(), CallAudioState.ROUTE_ALL));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service the app started, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /** Runs the main looper and the started services until nothing is pending. */
    public void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(app).peekNextStartedService() == null) {
                break;
            }
            deliverServices();
        }
        lastRealTime = System.currentTimeMillis();
    }

    /** Keeps the app running for the given real time, advancing Android's clock with it. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastRealTime));
            lastRealTime = now;
            deliverServices();
            handleCalls();
        }
    }

    /** The texts of the visible text views under the activity's window, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
