package com.DorriFen.huanwei_uniapp.Business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.DorriFen.huanwei_uniapp.publics.PublicNetworkRequest;
import com.DorriFen.huanwei_uniapp.publics.URLManager;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The app's public calls that a caller's code reaches. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    Host host;

    @After public void end() { if (host != null) host.stop(); }

    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** GpsLocalService.getLocation and GpsCoordinateUtils: the last known fix in China comes as GCJ-02; no provider -> null and a toast; later fixes outside China unchanged. */
    @Test public void gpsLocation() throws Exception {
        host = Host.start(false, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf(host.activity.getSystemService(LocationManager.class));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertNull(new GpsLocalService().getLocation(host.activity));
        assertEquals("没有可用的位置提供器", ShadowToast.getTextOfLatestToast());

        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(39.90872, 116.39748)); // Beijing, WGS-84
        GpsLocalService service = new GpsLocalService();
        Location got = service.getLocation(host.activity);
        assertEquals(39.91012, got.getLatitude(), 2e-5);
        assertEquals(116.40372, got.getLongitude(), 2e-5);
        // a later fix reaches the service's listener; outside China it is kept as it is
        lm.simulateLocation(fix(48.8584, 2.2945));
        Host.idle();
        assertEquals(48.8584, service.getLocation(host.activity).getLatitude(), 1e-9);
        assertEquals(2.2945, service.getLocation().getLongitude(), 1e-9);
        assertFalse("one fix, then the listener is gone", lm.getLocationUpdateListeners().contains(service.mListener));
    }

    /** PublicNetworkRequest.Login: a wrong password answers status false and keeps nothing; the right one keeps the user in "loginUser". */
    @Test public void login() throws Exception {
        host = Host.start(false);
        Map<String, Object> user = new HashMap<>();
        user.put("username", "zhangsan");
        user.put("password", "pw-1");
        user.put("fullname", "张三");
        user.put("taskType", "2");
        host.server.addUser(user);
        SharedPreferences prefs = host.activity.getSharedPreferences("loginUser", 0);

        String[] answer = login("zhangsan", "wrong");
        assertEquals("false", answer[0]);
        assertEquals("401", answer[1]);
        assertFalse(prefs.contains("token"));

        answer = login("zhangsan", "pw-1");
        assertEquals("true", answer[0]);
        String token = JSON.parseObject(answer[2]).getJSONObject("body").getString("token");
        assertEquals("zhangsan", prefs.getString("username", null));
        assertEquals("pw-1", prefs.getString("password", null));
        assertEquals("1", prefs.getString("userid", null));
        assertEquals("张三", prefs.getString("fullname", null));
        assertEquals("2", prefs.getString("taskType", null));
        assertEquals(token, prefs.getString("token", null));
        assertTrue(host.server.received().contains("/ServiceUser/login"));
        // an answer that is no JSON object reaches the caller as an error, from the login and from the other posts
        URLManager.LOGIN = host.server.url() + "/_received";
        assertEquals("error", login("zhangsan", "pw-1")[0]);
        AtomicReference<String[]> got = new AtomicReference<>();
        PublicNetworkRequest.getInstance(host.activity).postRequest(URLManager.LOGIN, new HashMap<>(), into(got));
        assertTrue(Host.await(() -> got.get() != null, 10_000));
        assertEquals("error", got.get()[0]);
    }

    /** Logs in as a caller does and returns status, code and the raw answer. */
    String[] login(String username, String password) throws InterruptedException {
        AtomicReference<String[]> got = new AtomicReference<>();
        PublicNetworkRequest.getInstance(host.activity).Login(username, password, into(got));
        assertTrue(Host.await(() -> got.get() != null, 10_000));
        return got.get();
    }

    static PublicNetworkRequest.OnDataReceiveListener into(AtomicReference<String[]> got) {
        return new PublicNetworkRequest.OnDataReceiveListener() {
            @Override public void onError(Call call, Exception e, int id) { got.set(new String[]{"error", e.toString(), null}); }

            @Override public void onResponse(boolean status, String ecode, String emsg, String body) {
                got.set(new String[]{String.valueOf(status), ecode, body});
            }
        };
    }
}
