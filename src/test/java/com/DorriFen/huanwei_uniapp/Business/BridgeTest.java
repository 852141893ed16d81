/*
 * Exercises the page's bridge calls one family per test. Each test starts a Host, invokes a method
 * by name with a JSON argument built by req, and then either waits for the page callback of the
 * named function or inspects the Android state the call left behind. That state can be GPS
 * listeners, started intents, toasts, preferences or push status. Robolectric shadows let the
 * tests grant permissions, install packages, feed camera frames and hand activity results back by
 * hand. The helpers req, answer and nextStarted are also used by BridgeUploadTest.
 */
package com.DorriFen.huanwei_uniapp.Business;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.DorriFen.huanwei_uniapp.R;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.util.Arrays;
import java.util.Collections;

import cn.jpush.android.api.JPushInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The page's bridge calls for location, scanning, navigation, device, push, package, browser and user. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The full reply of a successful call with no payload, compared as a whole string, so key
     * order and the message text both matter.
     */
    private static final String OK_EMPTY = "{\"code\":true,\"msg\":\"成功\",\"data\":{}}";
    private Host host;

    /**
     * host stays null when a test fails before Host.start returns, hence the check; stopping after
     * each test keeps one test's activity from reaching the next.
     */
    @After public void end() { if (host != null) host.stop(); }

    /** The argument the page passes: {"callbackMethodName": callback, "data": data}. */
    static String req(String callback, String data) {
        // Both values are spliced in unescaped, so data must already be JSON text and callback
        // must not contain a quote; req("onX", "{}") gives {"callbackMethodName":"onX","data":{}},
        // and an empty callback gives "" for the empty-callback case.
        return "{\"callbackMethodName\":\"" + callback + "\",\"data\":" + data + "}";
    }

    static JSONObject answer(String function) throws InterruptedException {
        // Waits up to 15 000 ms; a null result fails with the function's name instead of a later
        // parse error.
        String json = Host.awaitCallback(function, 15_000);
        assertNotNull("no callback " + function, json);
        return JSON.parseObject(json);
    }

    /** The next activity the app started for a result, passing over the system's permission dialogs. */
    static ShadowActivity.IntentForResult nextStarted(Activity activity) {
        ShadowActivity.IntentForResult next;
        // Permission prompts appear in the shadow as started-for-result intents with
        // ACTION_REQUEST_PERMISSIONS, so they are drained here. Each call consumes what it skips
        // and what it returns, so successive calls see later starts. It returns null once the
        // queue is empty.
        do next = shadowOf(activity).getNextStartedActivityForResult();
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction()));
        return next;
    }

    private ShadowLocationManager gps() {
        // Fetched anew on each call, so the polling lambdas below read the live listener list.
        return shadowOf(host.activity.getSystemService(LocationManager.class));
    }

    @Test public void startLocationStartsGpsAndClosesLoadingViews() throws Exception {
        host = Host.start(false);
        View loading = host.activity.findViewById(R.id.loading), progress = host.activity.findViewById(R.id.progress_circular);
        // The progress view must be visible before any call, so the later check proves
        // startLocation hid it even though GPS could not start yet.
        assertEquals(View.VISIBLE, progress.getVisibility());
        host.call("startLocation", req("onStart", "{}"));
        assertEquals(OK_EMPTY, Host.awaitCallback("onStart", 15_000));
        assertTrue(Host.await(() -> loading.getVisibility() == View.GONE && progress.getVisibility() == View.GONE, 5_000));
        // without the permission location does not start; a later startLocation, once it is given, starts it
        assertTrue(gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Granted at application level after the activity is up, so only the second startLocation
        // finds the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        host.call("startLocation", req("onStart", "{}"));
        assertTrue(Host.await(() -> !gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 10_000));
    }

    @Test public void stopLocationStopsGps() throws Exception {
        host = Host.start(false, ACCESS_FINE_LOCATION);
        host.call("startLocation", req("onStart", "{}"));
        assertTrue(Host.await(() -> !gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 10_000));
        host.call("stopLocation", req("onStop", "{}"));
        assertEquals(OK_EMPTY, Host.awaitCallback("onStop", 15_000));
        assertTrue(Host.await(() -> gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 10_000));
    }

    @Test public void currentLocationInfoGivesTheLatestFix() throws Exception {
        host = Host.start(false, ACCESS_FINE_LOCATION);
        host.call("startLocation", req("onStart", "{}"));
        // The fix must be delivered (gpsFix returns true) before the query, whose reply must carry
        // the same coordinates within 1e-6 and an address key of any value.
        assertTrue(host.gpsFix(48.8584, 2.2945));
        host.call("getCurrentLocationInfo", req("onInfo", "{}"));
        JSONObject got = answer("onInfo");
        assertTrue(got.getBooleanValue("code"));
        assertEquals(48.8584, got.getJSONObject("data").getDoubleValue("latitude"), 1e-6);
        assertEquals(2.2945, got.getJSONObject("data").getDoubleValue("longitude"), 1e-6);
        assertTrue(got.getJSONObject("data").containsKey("address"));
    }

    /** The scanner screen the app started sees a QR code of text in a camera frame; its result goes back to MainActivity. */
    private String scan(String text) throws Exception {
        // Cleared so the wait at the end can only match this scan's onScan callback, not one left
        // by a previous scan.
        RecordingWebView.SCRIPTS.clear();
        host.call("openScanCode", req("onScan", "{}"));
        ShadowActivity.IntentForResult started = nextStarted(host.activity);
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        // The camera is opened only to read the preview size the capture screen decodes, and is
        // released straight after.
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        camera.release();
        // The code is drawn as a square on the shorter edge so it fits the frame; for a 640x480
        // preview, side is 480.
        int w = size.width, h = size.height, side = Math.min(w, h);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 holds a full-size luma plane followed by interleaved chroma at quarter size, so
        // 640x480 needs 307 200 + 153 600 = 460 800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // 128 is neutral chroma; the loop below writes only the first w*h bytes, the luma plane,
        // so the frame is grayscale.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Centers the code; with w=640, h=480 and a 480-wide matrix, cx = x - 80 and cy =
                // y, so columns 0 to 79 and 560 to 639 stay light.
                int cx = x - (w - code.getWidth()) / 2, cy = y - (h - code.getHeight()) / 2;
                boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                // 16 and 235 are the video-range black and white luma levels; pixels outside the
                // matrix are white.
                nv21[y * w + x] = (byte) (dark ? 16 : 235);
            }
        }
        // The frame is handed over directly with no camera, and decoding must finish the activity
        // within this call, as asserted next.
        capture.onPreviewFrame(nv21, null);
        assertTrue(capture.isFinishing());
        // Delivers the capture screen's result code and intent to the host activity for the intent
        // it started, as the system would.
        shadowOf(host.activity).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return Host.awaitCallback("onScan", 15_000);
    }

    @Test public void openScanCodeAsksForStorageThenScansIntoTheCallback() throws Exception {
        host = Host.start(false, CAMERA);
        host.call("openScanCode", req("onScan", "{}"));
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        // Camera was granted but storage was not, so both are requested, storage first, and no
        // scanner is started.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, CAMERA}, asked.requestedPermissions);
        assertNull(nextStarted(host.activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A scanned JSON object arrives as an object in data and plain text as a string; msg is
        // empty here, unlike OK_EMPTY, and the UTF-8 hint keeps the Chinese character intact.
        assertEquals("{\"code\":true,\"msg\":\"\",\"data\":{\"id\":\"车-7\",\"n\":2}}", scan("{\"id\":\"车-7\",\"n\":2}"));
        assertEquals("{\"code\":true,\"msg\":\"\",\"data\":\"HW-0042 'bin'\"}", scan("HW-0042 'bin'"));
    }

    @Test public void openNavigationStartsAmapOrToastsWhenMissing() throws Exception {
        host = Host.start(false);
        // Coordinates are passed as strings; note the request gives longitude first.
        String nav = req("onNav", "{\"endLongitude\":\"116.397\",\"endLatitude\":\"39.908\",\"endAddress\":\"天安门\"}");
        host.call("openNavigation", nav);
        // With no package of that name installed, the call shows a toast and starts nothing.
        assertEquals("尚未安装高德地图", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(host.activity));

        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        // Registering the package name alone is enough for the second call to find it.
        shadowOf(host.activity.getPackageManager()).installPackage(amap);
        host.call("openNavigation", nav);
        Intent started = nextStarted(host.activity).intent;
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("com.autonavi.minimap", started.getPackage());
        Uri uri = started.getData();
        assertEquals("amapuri", uri.getScheme());
        // dlat comes from endLatitude and dlon from endLongitude, so a swap would fail these two
        // checks.
        assertEquals("39.908", uri.getQueryParameter("dlat"));
        assertEquals("116.397", uri.getQueryParameter("dlon"));
        assertEquals("天安门", uri.getQueryParameter("dname"));
        assertEquals(host.activity.getPackageName(), uri.getQueryParameter("sourceApplication"));
    }

    @Test public void getImeiGivesTheDeviceId() throws Exception {
        host = Host.start(false);
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b3d4e6f");
        host.call("getImei", req("onImei", "{}"));
        // The data is exactly the ANDROID_ID written before the call.
        assertEquals("{\"code\":true,\"msg\":\"成功\",\"data\":\"5e1f0c2a9b3d4e6f\"}", Host.awaitCallback("onImei", 15_000));
    }

    @Test public void initJpushSetsAliasAndStopJpushStopsPush() throws Exception {
        host = Host.start(false);
        host.call("initJpush", req("onPush", "{\"userid\":\"u42\"}"));
        String id = answer("onPush").getJSONObject("data").getString("registrationID");
        assertFalse(id.isEmpty());
        assertEquals(JPushInterface.getRegistrationID(host.activity), id);
        // The userid from the request is stored as "alias" in the private "jpush" preferences.
        assertEquals("u42", host.activity.getSharedPreferences("jpush", Activity.MODE_PRIVATE).getString("alias", null));
        assertFalse(JPushInterface.isPushStopped(host.activity));

        host.call("stopJpush", req("onStopPush", "{}"));
        // stopJpush replies with the same registration ID and leaves push stopped.
        assertEquals(id, answer("onStopPush").getJSONObject("data").getString("registrationID"));
        assertTrue(JPushInterface.isPushStopped(host.activity));
    }

    @Test public void getAppPackageInfoGivesTheManifestValues() throws Exception {
        host = Host.start(false);
        host.call("getAppPackageInfo", req("onPkg", "{}"));
        JSONObject data = answer("onPkg").getJSONObject("data");
        // The manifest values are read back through the package manager so the test does not
        // hard-code a version.
        PackageInfo installed = host.activity.getPackageManager().getPackageInfo("com.DorriFen.huanwei_uniapp", 0);
        assertEquals("com.DorriFen.huanwei_uniapp", data.getString("packageName"));
        assertEquals(installed.versionName, data.getString("versionName"));
        assertFalse(installed.versionName.isEmpty());
        assertEquals(installed.versionCode, data.getIntValue("versionCode"));
        assertEquals(host.activity.getString(R.string.app_name), data.getString("appName"));
    }

    @Test public void browserAndAppStoreOpenTheUrlOrTheDefault() throws Exception {
        host = Host.start(false);
        host.call("openExternalBrowser", req("onBrowser", "{\"url\":\"http://127.0.0.1/help?a=1\"}"));
        Intent view = nextStarted(host.activity).intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/help?a=1", view.getDataString());
        host.call("openAppStoreDownload", req("onStore", "{\"url\":\"http://127.0.0.1/app.apk\"}"));
        assertEquals("http://127.0.0.1/app.apk", nextStarted(host.activity).intent.getDataString());
        host.call("openExternalBrowser", req("onBrowser", "{}"));
        assertEquals("https://www.baidu.com", nextStarted(host.activity).intent.getDataString());
        host.call("openAppStoreDownload", req("onStore", "{\"url\":\"\"}"));
        view = nextStarted(host.activity).intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.baidu.com", view.getDataString());
    }

    @Test public void setUserInfoKeepsTheToken() throws Exception {
        host = Host.start(false);
        host.call("setUserInfo", req("onUser", "{\"token\":\"tk-17\"}"));
        assertEquals("{\"code\":true,\"msg\":\"成功\",\"data\":\"\"}", Host.awaitCallback("onUser", 15_000));
        // The token is read straight from the static field JavascriptHeader.setUserInfo.
        assertEquals("tk-17", JavascriptHeader.setUserInfo);
    }

    @Test public void missingArgumentAndEmptyCallbackAreToasted() throws Exception {
        host = Host.start(false);
        for (String method : new String[]{"startLocation", "stopLocation", "getCurrentLocationInfo", "getCurrentLocationRealtimeInfo",
                "openScanCode", "openNavigation", "openPictureLibraries", "openFileBrowser", "startListenNotificationData",
                "stopListenNotificationData", "setUploadLocationAndBle", "startUploadLocationAndBle"}) {
            // The reset makes the latest toast belong to this method; the method name is the
            // assertion message, so a failure names the call.
            ShadowToast.reset();
            // An empty argument string must give "<method>(参数不能为空)".
            host.call(method, "");
            assertEquals(method, method + "(参数不能为空)", ShadowToast.getTextOfLatestToast());
        }
        for (String method : new String[]{"startLocation", "stopLocation", "getCurrentLocationInfo", "getImei", "initJpush",
                "stopJpush", "getAppPackageInfo", "setUserInfo", "startListenNotificationData", "stopListenNotificationData"}) {
            ShadowToast.reset();
            // Valid JSON with an empty callback name must give "回调方法为空" instead.
            host.call(method, req("", "{}"));
            assertEquals(method, "回调方法为空", ShadowToast.getTextOfLatestToast());
        }
        // Polls a condition that never holds, so this is a 500 ms pause that lets any late
        // callback arrive before checking that no script reached the page.
        Host.await(() -> false, 500);
        assertEquals(Arrays.asList(), RecordingWebView.SCRIPTS);
    }
}
