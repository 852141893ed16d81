/*
 * Covers the bridge calls that reach a network server or run on timers: picking and uploading
 * files, periodic location upload, notification polling, and Bluetooth rules, discovery and
 * upload. Host supplies host.server. posts reads back what that server received as records with
 * path, body and files, and fetch downloads the URLs it returned, so picked bytes can be compared
 * with stored bytes. Pickers are answered by delivering a ClipData result to the activity, and
 * Bluetooth sightings by broadcasting ACTION_FOUND. Timed behaviour is checked by polling with
 * Host.await and generous timeouts.
 */
package com.DorriFen.huanwei_uniapp.Business;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.DorriFen.huanwei_uniapp.Business.BridgeTest.answer;
import static com.DorriFen.huanwei_uniapp.Business.BridgeTest.req;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Picking and uploading files, the 10-second location upload and notification poll, Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class BridgeUploadTest {
    private Host host;

    @After public void end() { if (host != null) host.stop(); }

    /** The requests the stand-in server received on path, in order. */
    private List<JSONObject> posts(String path) {
        List<JSONObject> found = new ArrayList<>();
        // OrderedField keeps each record's keys in arrival order, so files.values() in uploaded
        // lists mFile0, mFile1 and so on in the order they were sent.
        for (Object o : (JSONArray) JSON.parse(host.server.received(), Feature.OrderedField)) {
            if (path.equals(((JSONObject) o).getString("path"))) found.add((JSONObject) o);
        }
        return found;
    }

    private static byte[] fetch(String url) throws Exception {
        // Downloads a URL returned by the server, so stored bytes can be compared with the picked
        // file.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the name's hash makes each file's content repeatable per name; random bytes
        // also keep the content from compressing.
        new Random(name.hashCode()).nextBytes(bytes);
        File f = new File(Files.createTempDirectory("picked").toFile(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** A photo well over Luban's 100 KB: 800x600 PNG of noise. */
    private static File photo(String name) throws Exception {
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(name.hashCode());
        // A random color per pixel over 480 000 pixels keeps the PNG large, so compression has
        // something to shrink.
        for (int y = 0; y < 600; y++) for (int x = 0; x < 800; x++) image.setRGB(x, y, random.nextInt());
        File f = new File(Files.createTempDirectory("picked").toFile(), name);
        ImageIO.write(image, "png", f);
        return f;
    }

    /** The page opens the picker through the bridge, the user picks files, the picker's result goes back to the activity. */
    private Intent pick(String method, String json, File... files) throws Exception {
        host.call(method, json);
        ShadowActivity.IntentForResult started = BridgeTest.nextStarted(host.activity);
        // The picker must be started with this request code and ACTION_GET_CONTENT, or the result
        // below would not be routed to the upload.
        assertEquals(JavascriptInterface.REQUEST_CODE_CHOOSE_PHOTO_ALBUM, started.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        // files must hold at least one file; the first becomes the clip's initial item and the
        // rest are appended in order.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The picker intent is returned so callers can check its MIME type and extras.
        return started.intent;
    }

    /** The file parts of the one upload that reached path, after the page got its callback. */
    private JSONObject uploaded(String path, JSONObject callback) {
        List<JSONObject> up = posts(path);
        // Exactly one upload must reach path, and the callback's fileurls must equal the server's
        // file URLs in the same order.
        assertEquals(1, up.size());
        JSONObject files = up.get(0).getJSONObject("files");
        assertTrue(callback.getBooleanValue("code"));
        assertEquals("正常", callback.getString("msg"));
        assertEquals(new JSONArray(new ArrayList<>(files.values())), callback.getJSONObject("data").getJSONArray("fileurls"));
        return files;
    }

    @Test public void pictureLibraryImagesAreCompressedAndUploadedToTheDefaultUrl() throws Exception {
        host = Host.start(false);
        File a = photo("a.png"), b = photo("b.png");
        // An empty uploadUrl sends the upload to the default /comm/fileupload.
        Intent picker = pick("openPictureLibraries", req("onPics", "{\"uploadUrl\":\"\",\"maxNumber\":\"9\",\"fileType\":\"image\"}"), a, b);
        assertEquals("image/*", picker.getType());
        JSONObject files = uploaded("/comm/fileupload", answer("onPics"));
        assertEquals(2, files.size());
        for (Object url : files.values()) {
            byte[] sent = fetch((String) url);
            assertTrue(url.toString(), url.toString().endsWith(".jpg"));
            // The & 0xFF avoids sign extension of the byte values, so 0xFF and 0xD8 combine to
            // 0xFF00 | 0xD8 = 0xFFD8, the JPEG start marker, and the image was re-encoded.
            assertEquals(0xFFD8, (sent[0] & 0xFF) << 8 | sent[1] & 0xFF);
            // Each stored JPEG must be smaller than the first picked PNG.
            assertTrue(sent.length < a.length());
        }
    }

    @Test public void fileBrowserUploadsAllTypesAsPicked() throws Exception {
        host = Host.start(false);
        File doc = file("report.pdf", 150_000), clip = file("clip.mp4", 200_000);
        Intent picker = pick("openFileBrowser", req("onFiles", "{\"fileType\":\"all\"}"), doc, clip);
        assertEquals("*/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        JSONObject files = uploaded("/comm/fileupload", answer("onFiles"));
        // Non-image files are stored unchanged under a name ending in "_" plus the original name.
        assertTrue(files.getString("mFile0").endsWith("_report.pdf"));
        assertArrayEquals(Files.readAllBytes(doc.toPath()), fetch(files.getString("mFile0")));
        assertTrue(files.getString("mFile1").endsWith("_clip.mp4"));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), fetch(files.getString("mFile1")));
        // the picture library with fileType all: the same picker and upload
        assertEquals("*/*", pick("openPictureLibraries", req("onAll", "{\"uploadUrl\":\"\",\"maxNumber\":\"2\",\"fileType\":\"all\"}"), doc).getType());
        assertTrue(answer("onAll").getBooleanValue("code"));
    }

    @Test public void videosUploadAsPickedToThePageUrlAndUploadErrorsReachTheCallback() throws Exception {
        host = Host.start(false);
        File clip = file("clip.mp4", 200_000);
        // The closing part of the request JSON, appended after each uploadUrl.
        String video = "\",\"maxNumber\":\"1\",\"fileType\":\"video\"}";
        Intent picker = pick("openPictureLibraries", req("onVideo", "{\"uploadUrl\":\"" + host.server.url() + "/api/upload" + video), clip);
        assertEquals("video/*", picker.getType());
        JSONObject files = uploaded("/api/upload", answer("onVideo"));
        assertTrue(files.getString("mFile0").endsWith("_clip.mp4"));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), fetch(files.getString("mFile0")));

        int port;
        // Binds a free loopback port and closes it at once, so the upload below connects to a port
        // with no listener.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        // Cleared so answer sees the failed upload's callback and not the earlier success.
        RecordingWebView.SCRIPTS.clear();
        pick("openPictureLibraries", req("onVideo", "{\"uploadUrl\":\"http://127.0.0.1:" + port + "/api/upload" + video), clip);
        JSONObject failed = answer("onVideo");
        assertFalse(failed.getBooleanValue("code"));
        // On failure, code is false, msg carries the connection error naming the port, and data is
        // absent.
        assertTrue(failed.getString("msg"), failed.getString("msg").contains(":" + port));
        assertNull(failed.get("data"));
    }

    @Test public void realtimeLocationIsPostedWithTheTokenEveryTenSeconds() throws Exception {
        host = Host.start(false, ACCESS_FINE_LOCATION);
        host.call("setUserInfo", req("onUser", "{\"token\":\"tk-7\"}"));
        host.call("startLocation", req("onStart", "{}"));
        assertTrue(host.gpsFix(48.8584, 2.2945));
        host.call("getCurrentLocationRealtimeInfo", req("onRealtime", "{\"uploadUrl\":\"" + host.server.url() + "/api/location\"}"));
        // The longer timeout allows for the reply waiting on the 10-second cycle.
        JSONObject fix = JSON.parseObject(Host.awaitCallback("onRealtime", 25_000)).getJSONObject("data");
        assertEquals(48.8584, fix.getDoubleValue("latitude"), 1e-6);
        assertEquals(2.2945, fix.getDoubleValue("longitude"), 1e-6);
        // The callback carries an address and no token, while the posted body below carries the
        // token set by setUserInfo.
        assertTrue(fix.containsKey("address") && !fix.containsKey("token"));
        assertTrue(Host.await(() -> !posts("/api/location").isEmpty(), 10_000));
        JSONObject body = posts("/api/location").get(0).getJSONObject("body");
        assertEquals(48.8584, body.getDoubleValue("latitude"), 1e-6);
        assertEquals(2.2945, body.getDoubleValue("longitude"), 1e-6);
        assertEquals("tk-7", body.getString("token"));
    }

    @Test public void notificationPollCallsBackUntilStopped() throws Exception {
        host = Host.start(false);
        host.call("setUserInfo", req("onUser", "{\"token\":\"tk-18\"}"));
        // The notification is queued for this token before polling starts.
        host.server.putNotification("tk-18", "{\"title\":\"新任务\"}");
        host.call("startListenNotificationData", req("onNotify", "{\"url\":\"" + host.server.url() + "/api/notify\",\"callbackUrl\":\"/pages/msg\"}"));
        // The first onNotify is an immediate acknowledgement with empty data; clearing afterwards
        // makes the next wait match only the poll's result, an array of the queued notifications.
        assertEquals("{\"code\":true,\"msg\":\"成功\",\"data\":\"\"}", Host.awaitCallback("onNotify", 15_000));
        RecordingWebView.SCRIPTS.clear();
        assertEquals("{\"code\":true,\"msg\":\"成功\",\"data\":[{\"title\":\"新任务\"}]}", Host.awaitCallback("onNotify", 25_000));
        JSONObject body = posts("/api/notify").get(0).getJSONObject("body");
        assertEquals("tk-18", body.getString("token"));
        // Each poll posts the stored token and a source of "1".
        assertEquals("1", body.getString("source"));

        host.call("stopListenNotificationData", req("onStopNotify", "{}"));
        assertEquals("{\"code\":true,\"msg\":\"成功\",\"data\":\"\"}", Host.awaitCallback("onStopNotify", 15_000));
        host.server.putNotification("tk-18", "{\"title\":\"再一条\"}");
        RecordingWebView.SCRIPTS.clear();
        // After stopping, no second poll may reach the server for 12 s, which is longer than the
        // 10-second period, and no onNotify may reach the page.
        assertFalse(Host.await(() -> posts("/api/notify").size() > 1, 12_000));
        assertNull(Host.lastCall("onNotify"));
    }

    /**
     * The regex is escaped twice, once for Java and once for JSON, so the rule reads ^AB\d+$: AB12
     * matches and QH01KJ does not.
     */
    private static final String RULES = "{\"BleFaZhi\":[\"-60\",\"-90\"],\"BleRegular\":\"^AB\\\\d+$\",\"BleRate\":2}";

    /** A device nearby answers the discovery: the system broadcasts ACTION_FOUND with its name and signal. */
    private static void found(String mac, String name, int rssi) {
        // getRemoteDevice gives a device for the MAC; the name is set on its shadow so the name
        // rule can see it.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // The signal is put as a short, the type the system uses for EXTRA_RSSI.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
    }

    private static boolean discovering() throws InterruptedException {
        // Discovery only counts as running once an ACTION_FOUND receiver is registered too, so
        // broadcasts sent afterwards are received.
        return Host.await(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering()
                && shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)), 10_000);
    }

    @Test public void setUploadLocationAndBleAnswersTrueOrTheError() throws Exception {
        host = Host.start(false);
        host.call("setUploadLocationAndBle", req("onRules", RULES));
        // On success, data here is null rather than the empty string other calls send.
        assertEquals("{\"code\":true,\"msg\":\"成功\",\"data\":null}", Host.awaitCallback("onRules", 15_000));
        RecordingWebView.SCRIPTS.clear();
        host.call("setUploadLocationAndBle", req("onRules", "{\"BleFaZhi\":[\"strong\"],\"BleRegular\":\"^AB\\\\d+$\",\"BleRate\":2}"));
        // A threshold that is not a number returns code false with the parse error text as msg.
        assertEquals("{\"code\":false,\"msg\":\"For input string: \\\"strong\\\"\",\"data\":null}", Host.awaitCallback("onRules", 15_000));
    }

    @Test public void bluetoothInfoTurnsBluetoothOnAndGivesTheMatchingDevices() throws Exception {
        host = Host.start(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        host.call("setUploadLocationAndBle", req("onRules", RULES));
        host.call("getBluetoothInfo", req("onBle", "{}"));
        // With the adapter off, the call shows this toast and then turns Bluetooth on within 10 s.
        assertEquals("请打开蓝牙", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.await(adapter::isEnabled, 10_000));
        assertTrue(discovering());
        // the matching device first: a callback between the two sightings holds the same list
        found("00:11:22:33:44:55", "AB12", -48);
        found("66:77:88:99:AA:BB", "QH01KJ", -40);
        JSONObject got = answer("onBle");
        // Only the device matching the rules is listed, with its signal as the number si.
        assertEquals(JSON.parseArray("[{\"mac\":\"00:11:22:33:44:55\",\"name\":\"AB12\",\"si\":-48}]"), got.getJSONArray("data"));
    }

    @Test public void locationAndBleUploadPostsMatchingDevicesThenEmptyListsUntilStopped() throws Exception {
        host = Host.start(false, ACCESS_FINE_LOCATION);
        Host.bluetoothOn();
        host.call("startLocation", req("onStart", "{}"));
        assertTrue(host.gpsFix(48.8584, 2.2945));
        host.call("setUploadLocationAndBle", req("onRules", RULES));
        host.call("startUploadLocationAndBle", req("onUpload", "{\"uploadUrl\":\"" + host.server.url() + "/api/ble\",\"token\":{\"userid\":\"7\",\"key\":\"k7\"}}"));
        assertTrue(discovering());
        found("00:11:22:33:44:55", "AB12", -48);
        found("66:77:88:99:AA:BB", "QH01KJ", -40);
        // Earlier posts may carry empty data from before the sightings, so the wait is for the
        // first post whose data is not empty.
        assertTrue(Host.await(() -> posts("/api/ble").stream().anyMatch(p -> !p.getJSONObject("body").getJSONArray("data").isEmpty()), 10_000));
        List<JSONObject> sent = posts("/api/ble");
        int at = 0;
        while (sent.get(at).getJSONObject("body").getJSONArray("data").isEmpty()) at++;
        JSONObject body = sent.get(at).getJSONObject("body");
        // The upload shape differs from getBluetoothInfo: the name goes under cCode, and the
        // signal is sent as the string sign.
        assertEquals(JSON.parseArray("[{\"cCode\":\"AB12\",\"mac\":\"00:11:22:33:44:55\",\"sign\":\"-48\"}]"), body.getJSONArray("data"));
        assertEquals(48.8584, body.getDoubleValue("lat"), 1e-6);
        assertEquals(2.2945, body.getDoubleValue("lng"), 1e-6);
        // lat and lng come from the GPS fix, and the token object from the request is passed
        // through unchanged.
        assertEquals(JSON.parseObject("{\"userid\":\"7\",\"key\":\"k7\"}"), body.getJSONObject("token"));
        // BleRate quiet seconds later: an empty list
        int seen = at + 1;
        assertTrue(Host.await(() -> posts("/api/ble").size() > seen, 10_000));
        assertEquals(0, posts("/api/ble").get(seen).getJSONObject("body").getJSONArray("data").size());

        host.call("stopUploadLocationAndBle", req("onUploadStop", "{}"));
        // A 1 s pause lets any upload already in flight land before counting; after that, no
        // further post may arrive within 6 s.
        Host.await(() -> false, 1_000);
        int stopped = posts("/api/ble").size();
        assertFalse(Host.await(() -> posts("/api/ble").size() > stopped, 6_000));
    }
}
