package com.DorriFen.huanwei_uniapp.Tasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.DorriFen.huanwei_uniapp.Business.Host;
import com.DorriFen.huanwei_uniapp.Business.JavascriptHeader;
import com.DorriFen.huanwei_uniapp.Business.JavascriptInterface;
import com.DorriFen.huanwei_uniapp.Business.RecordingWebView;
import com.DorriFen.huanwei_uniapp.Model.BluetoothInfoModel;
import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.ThirdPartyWrapper.EventBusClass;
import com.DorriFen.huanwei_uniapp.utils.GlobalData;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the Bluetooth tasks and of EventBusClass, driven through the app's running threads, broadcasts and static state. */
@RunWith(RobolectricTestRunner.class)
public class TaskRulesTest {
    static final String[] PERMS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    Host host;

    @After public void end() { if (host != null) host.stop(); }

    /** Bluetooth sees a device: the broadcast the app's scanner receives. */
    static void found(String mac, String name, int rssi) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(d).setName(name);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, d).putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
        Host.idle();
    }

    static BluetoothInfoModel seen(String mac, String name, int rssi, long agoMs) {
        BluetoothInfoModel m = new BluetoothInfoModel(mac, name, (short) rssi);
        m.timer = new Date(System.currentTimeMillis() - agoMs);
        synchronized (GlobalData.lockeBleList) {
            GlobalData.BleList.put(mac, m);
        }
        return m;
    }

    static boolean scanning() {
        return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND));
    }

    /**
     * BlueHelper's list update, getBluetoothInfo's 5-second and 13-second windows, ScanBlueTask's five-minute expiry.
     * The older sightings are put in GlobalData.BleList with their times, as the scanner keeps them.
     */
    @Test public void bluetoothList() throws Exception {
        host = Host.start(false, PERMS);
        Host.bluetoothOn();
        seen("00:00:00:00:00:10", "QH10KJ", -50, 6 * 60_000);  // expires (older than 5 min)
        seen("00:00:00:00:00:11", "QH11KJ", -50, 4 * 60_000);  // kept, too old for the callback
        seen("00:00:00:00:00:12", "QH12KJ", -50, 20_000);      // too old for the callback
        host.call("getBluetoothInfo", "{\"callbackMethodName\":\"onBle\",\"data\":{}}");
        assertTrue(Host.await(TaskRulesTest::scanning, 10_000));
        assertNull("no sighting in the last 5 s, no callback", Host.awaitCallback("onBle", 2500));

        seen("00:00:00:00:00:13", "QH13KJ", -55, 5_000);       // within 13 s
        Date before = new Date();
        found("00:00:00:00:00:01", "QH01KJ", -50);
        found("00:00:00:00:00:02", "XX02", -40);
        found("00:00:00:00:00:03", null, -40);
        BluetoothInfoModel one = GlobalData.BleList.get("00:00:00:00:00:01");
        assertEquals("QH01KJ", one.name);
        assertEquals(-50, one.si);
        assertNotNull(GlobalData.BleList.get("00:00:00:00:00:02"));
        assertFalse("a device without a name is not kept", GlobalData.BleList.containsKey("00:00:00:00:00:03"));
        assertFalse(GlobalData.LastBleListUpTime.before(before));

        JSONObject answer = JSON.parseObject(Host.awaitCallback("onBle", 10_000));
        assertTrue(answer.getBooleanValue("code"));
        List<String> names = new ArrayList<>();
        for (Object o : answer.getJSONArray("data")) names.add(((JSONObject) o).getString("name"));
        names.sort(null);
        assertEquals("matching devices seen in the last 13 s", List.of("QH01KJ", "QH13KJ"), names);

        // seen again, weaker and renamed, after an upload: updated in place and due for upload again
        one.isUpload = true;
        Date first = one.timer;
        Thread.sleep(20);
        found("00:00:00:00:00:01", "QH01BKJ", -80);
        assertSame(one, GlobalData.BleList.get("00:00:00:00:00:01"));
        assertEquals("QH01BKJ", one.name);
        assertEquals(-80, one.si);
        assertFalse(one.isUpload);
        assertTrue(one.timer.after(first));

        JavascriptHeader.startUploadLocationAndBleSwitch = true; // the callback has ended the scan; the upload switch keeps it on
        assertTrue("expired after 5 min", Host.await(() -> !GlobalData.BleList.containsKey("00:00:00:00:00:10"), 30_000));
        assertTrue(GlobalData.BleList.containsKey("00:00:00:00:00:11"));
        assertTrue(GlobalData.BleList.containsKey("00:00:00:00:00:12"));
    }

    /** The Bluetooth posts of the page's upload URL, in order: each its data list. */
    List<JSONArray> uploads() {
        List<JSONArray> got = new ArrayList<>();
        for (Object o : JSON.parseArray(host.server.received())) {
            JSONObject r = (JSONObject) o;
            if ("/ble".equals(r.getString("path"))) got.add(r.getJSONObject("body").getJSONArray("data"));
        }
        return got;
    }

    static String signOf(JSONArray data, String name) {
        for (Object o : data) if (name.equals(((JSONObject) o).getString("cCode"))) return ((JSONObject) o).getString("sign");
        return null;
    }

    /** Waits for the next upload that holds name, or for an empty one when name is null; returns it. */
    JSONArray next(int after, String name) throws InterruptedException {
        JSONArray[] hit = new JSONArray[1];
        Host.await(() -> {
            List<JSONArray> u = uploads();
            for (int i = after; i < u.size(); i++) {
                if (name == null ? u.get(i).isEmpty() : signOf(u.get(i), name) != null) { hit[0] = u.get(i); return true; }
            }
            return false;
        }, 15_000);
        assertNotNull("an upload with " + name, hit[0]);
        return hit[0];
    }

    /** UploadBleInfoTask: the regex filter, the threshold intervals, the BleRate re-upload and the empty list after BleRate quiet seconds. */
    @Test public void uploadRules() throws Exception {
        host = Host.start(false, PERMS);
        Host.bluetoothOn();
        host.call("setUserInfo", "{\"callbackMethodName\":\"onUser\",\"data\":{\"token\":\"{\\\"userid\\\":\\\"7\\\"}\"}}");
        host.call("startLocation", "{\"callbackMethodName\":\"onStart\",\"data\":{}}");
        assertTrue(host.gpsFix(39.9, 116.4));
        String rules = "{\"callbackMethodName\":\"onRules\",\"data\":{\"BleFaZhi\":[-60,-90],\"BleRegular\":\"^QH\\\\w+KJ$\",\"BleRate\":%d}}";
        host.call("setUploadLocationAndBle", String.format(rules, 600));
        host.call("startUploadLocationAndBle", "{\"callbackMethodName\":\"onUp\",\"data\":{\"uploadUrl\":\"" + host.server.url() + "/ble\"}}");
        assertTrue(Host.await(TaskRulesTest::scanning, 10_000));

        found("00:00:00:00:00:01", "QH01KJ", -50);
        found("00:00:00:00:00:02", "XX02", -50);
        JSONArray up = next(0, "QH01KJ");
        assertEquals("-50", signOf(up, "QH01KJ"));
        // seen again in the same interval (above -60) within BleRate: not sent with the next device
        int n = uploads().size();
        found("00:00:00:00:00:01", "QH01KJ", -55);
        found("00:00:00:00:00:03", "QH03KJ", -50);
        up = next(n, "QH03KJ");
        assertNull(signOf(up, "QH01KJ"));
        // -60 is not above -60: the next interval, sent at once
        n = uploads().size();
        found("00:00:00:00:00:01", "QH01KJ", -60);
        assertEquals("-60", signOf(next(n, "QH01KJ"), "QH01KJ"));
        // same interval again, sent once BleRate seconds have passed since the last upload
        host.call("setUploadLocationAndBle", String.format(rules, 2));
        n = uploads().size();
        found("00:00:00:00:00:01", "QH01KJ", -75);
        up = next(n, "QH01KJ");
        assertEquals("-75", signOf(up, "QH01KJ"));
        // nothing new for more than BleRate seconds: an empty list; the uploaded device is not sent again meanwhile
        n = uploads().size();
        next(n, null);
        List<JSONArray> all = uploads();
        for (int i = n; i < all.size(); i++) assertNull(signOf(all.get(i), "QH01KJ"));
        for (JSONArray u : all) assertNull("XX02 does not match BleRegular", signOf(u, "XX02"));
        JSONObject body = (JSONObject) JSON.parseArray(host.server.received()).stream()
                .filter(r -> "/ble".equals(((JSONObject) r).getString("path"))).reduce((a, b) -> b).get();
        assertEquals(JavascriptInterface.getCurrentLocationInfo().getCurrentMapLocation().getLatitude(),
                body.getJSONObject("body").getDoubleValue("lat"), 1e-9);
        assertEquals("7", body.getJSONObject("body").getJSONObject("token").getString("userid"));
    }

    /** EventBusClass: one listener per listener class, removal by the key class (the activity's on destroy), dispatch to those present. */
    @Test public void eventBusListeners() throws Exception {
        host = Host.start(false, PERMS);
        EventBusClass bus = EventBusClass.getInstance();
        List<String> got = new ArrayList<>();
        RecordingWebView.SCRIPTS.clear();
        bus.setTaskNumberListener(TaskRulesTest.class, listener(got, "a"));
        bus.setTaskNumberListener(String.class, listener(got, "b")); // same listener class: ignored
        bus.setTaskNumberListener(Integer.class, (name, number, object) -> got.add("c:" + name + number));
        bus.post(new EventBusClass.BadgeModel("x", 3, null));
        assertEquals(List.of("a:x3", "c:x3"), got);
        assertTrue("the activity's listener takes only the click", RecordingWebView.SCRIPTS.isEmpty());

        bus.removeTaskNumberListener(TaskRulesTest.class);
        bus.removeTaskNumberListener(Long.class);
        got.clear();
        bus.post(new EventBusClass.BadgeModel("通知栏点击跳转", 0, null));
        Host.idle();
        assertEquals(List.of("c:通知栏点击跳转0"), got);
        assertNotNull(Host.lastCall(JavascriptHeader.Macro_notificationClickJumpCallback));

        host.controller.pause().stop().destroy();
        RecordingWebView.SCRIPTS.clear();
        got.clear();
        bus.post(new EventBusClass.BadgeModel("通知栏点击跳转", 0, null));
        Host.idle();
        assertEquals(List.of("c:通知栏点击跳转0"), got);
        assertTrue("the destroyed activity's listener is gone", RecordingWebView.SCRIPTS.isEmpty());
    }

    static EventBusClass.TaskNumberListener listener(List<String> got, String tag) {
        return (name, number, object) -> got.add(tag + ":" + name + number);
    }
}
