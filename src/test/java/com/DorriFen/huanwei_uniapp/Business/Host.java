package com.DorriFen.huanwei_uniapp.Business;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.DorriFen.huanwei_uniapp.publics.URLManager;
import com.DorriFen.huanwei_uniapp.utils.SharedUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import standin.StandInServer;

/**
 * The host's part, for the tests and the start driver: the stand-in server on 127.0.0.1 with URLManager pointed at it,
 * the launcher activity created as Android creates it, the page's bridge calls on a JavaBridge thread, and a clean
 * slate afterwards (the app's statics, timers and endless task threads do not outlive one run).
 */
public class Host {
    /** Classes whose static state the app keeps between calls; restored to their first values by reset(). */
    private static final String[] STATEFUL = {
            "com.DorriFen.huanwei_uniapp.Business.JavascriptHeader", "com.DorriFen.huanwei_uniapp.Business.JavascriptInterface",
            "com.DorriFen.huanwei_uniapp.Business.MainActivity", "com.DorriFen.huanwei_uniapp.utils.GlobalData",
            "com.DorriFen.huanwei_uniapp.Tasks.BlueHelper", "com.DorriFen.huanwei_uniapp.publics.URLManager",
            "com.DorriFen.huanwei_uniapp.publics.PublicNetworkRequest",
            "com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.AMapLocation.TAR_AMapLocation",
            "com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.ThirdPartyWrapper.EventBusClass",
            "org.greenrobot.eventbus.EventBus", "com.bririvo.kits.Apps", "com.bririvo.kits.http.HttpKit"};
    private static final Map<Field, Object> FIRST = new HashMap<>();

    public final StandInServer server;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Object bridge;
    private final HandlerThread javaBridge = new HandlerThread("JavaBridge");

    private Host(StandInServer server, ActivityController<MainActivity> controller) {
        this.server = server;
        this.controller = controller;
        this.activity = controller.get();
        this.bridge = shadowOf(activity.webviewMain).getJavascriptInterface("AndroidNative");
        javaBridge.start();
    }

    /** Starts the app: firstRun shows the privacy dialog; granted are the runtime permissions the user has given. */
    public static Host start(boolean firstRun, String... granted) throws Exception {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.start(0, Files.createTempDirectory("standin").toFile());
        URLManager.NETWORK_BURL = server.url();
        URLManager.WebViewLoadingUrl = server.url() + "/#/";
        URLManager.IMGUPLOAD = server.url() + "/comm/fileupload";
        URLManager.LOGIN = server.url() + "/ServiceUser/login";
        URLManager.GetAppLoginUrl = server.url() + "/api/AppInfo/GetAppLogin";
        // normal permissions are granted at install
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.VIBRATE, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(app).grantPermissions(granted);
        SharedUtils.setFirstIn(app, firstRun);
        return new Host(server, Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** The page calls a bridge method, on the JavaBridge thread as WebView does; its exceptions come back here. */
    public void call(String method, String json) throws Exception {
        Throwable[] thrown = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        new Handler(javaBridge.getLooper()).post(() -> {
            try {
                bridge.getClass().getMethod(method, String.class).invoke(bridge, json);
            } catch (InvocationTargetException e) {
                thrown[0] = e.getCause();
            } catch (Throwable e) {
                thrown[0] = e;
            }
            done.countDown();
        });
        await(() -> done.getCount() == 0, 10_000);
        idle();
        if (thrown[0] instanceof Exception) throw (Exception) thrown[0];
        if (thrown[0] != null) throw new RuntimeException(thrown[0]);
    }

    /** Runs the main looper and lets real time pass until cond holds or ms have gone. */
    public static boolean await(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        idle();
        return cond.getAsBoolean();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The last script that called back the given function, or null. */
    public static String lastCall(String function) {
        String found = null;
        for (String s : RecordingWebView.SCRIPTS) if (s.startsWith("javascript:" + function + "(")) found = s;
        return found;
    }

    /** Waits for a callback of the given function (since the last SCRIPTS.clear()) and returns the JSON the page receives. */
    public static String awaitCallback(String function, long ms) throws InterruptedException {
        await(() -> lastCall(function) != null, ms);
        String s = lastCall(function);
        if (s == null) return null;
        String arg = s.substring(("javascript:" + function + "(").length(), s.length() - 1);
        return arg.startsWith("'") ? arg.substring(1, arg.length() - 1) : com.alibaba.fastjson.JSON.parseObject(arg, String.class);
    }

    /** The GPS is switched on and reports a fix; waits until the app's location client has passed it on. */
    public boolean gpsFix(double lat, double lon) throws InterruptedException {
        ShadowLocationManager slm = shadowOf(activity.getSystemService(LocationManager.class));
        slm.setLocationEnabled(true);
        slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        if (!await(() -> !slm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 10_000)) return false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setAccuracy(4f);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            slm.simulateLocation(l);
            if (await(() -> JavascriptInterface.getCurrentLocationInfo() != null
                    && JavascriptInterface.getCurrentLocationInfo().getCurrentMapLocation() != null
                    && JavascriptInterface.getCurrentLocationInfo().getCurrentMapLocation().getLatitude() != 0, 500)) return true;
        }
        return false;
    }

    /** Bluetooth is switched on (the shadowed adapter starts in no state at all). */
    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Ends the run: the activity's timers, the endless task threads, location, the server and the statics. */
    @SuppressWarnings("deprecation")
    public void stop() {
        activity.updateLocationTimer.cancel();
        activity.refreshNotificationDataTimer.cancel();
        Thread.setDefaultUncaughtExceptionHandler(null); // the crash reporter would take ThreadDeath for a crash
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof com.DorriFen.huanwei_uniapp.Tasks.UploadBleInfoTask || t instanceof com.DorriFen.huanwei_uniapp.Tasks.ScanBlueTask) {
                t.stop(); // they loop for as long as the process lives
            }
        }
        com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.AMapLocation.TAR_AMapLocation.getInstance(activity).stopLocation(activity);
        javaBridge.quit();
        server.stop();
        reset();
    }

    /** Restores the app's statics to the values they had when first seen in this sandbox. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized void reset() {
        RecordingWebView.SCRIPTS.clear();
        try {
            for (String name : STATEFUL) {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    if (!FIRST.containsKey(f)) {
                        Object v = f.get(null);
                        FIRST.put(f, v instanceof Map ? new HashMap((Map) v) : v instanceof Collection ? new ArrayList((Collection) v) : v);
                        continue;
                    }
                    Object v = FIRST.get(f);
                    if (v instanceof Map || v instanceof Collection) {
                        Object copy = f.get(null).getClass().getDeclaredConstructor().newInstance();
                        if (copy instanceof Map) ((Map) copy).putAll((Map) v); else ((Collection) copy).addAll((Collection) v);
                        v = copy;
                    }
                    f.set(null, v);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
