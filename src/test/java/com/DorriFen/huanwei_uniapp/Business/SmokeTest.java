package com.DorriFen.huanwei_uniapp.Business;

import static org.junit.Assert.*;

import android.Manifest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    Host host;

    @After public void end() { if (host != null) host.stop(); }

    @Test public void startLocation() throws Exception {
        host = Host.start(false, Manifest.permission.ACCESS_FINE_LOCATION);
        host.call("startLocation", "{\"callbackMethodName\":\"onStart\",\"data\":{}}");
        assertEquals("{\"code\":true,\"msg\":\"成功\",\"data\":{}}", Host.awaitCallback("onStart", 5000));
        assertTrue(host.gpsFix(48.8584, 2.2945));
        host.call("getCurrentLocationInfo", "{\"callbackMethodName\":\"onInfo\",\"data\":{}}");
        System.out.println("INFO " + Host.awaitCallback("onInfo", 5000));
    }

    @Test public void emptyArg() throws Exception {
        host = Host.start(false);
        host.call("getImei", "");
        assertEquals("getIMEI(参数不能为空)", ShadowToast.getTextOfLatestToast());
        host.call("getImei", "{\"callbackMethodName\":\"onImei\",\"data\":{}}");
        System.out.println("IMEI " + Host.awaitCallback("onImei", 5000) + " last=" + org.robolectric.Shadows.shadowOf(host.activity.webviewMain).getLastEvaluatedJavascript() + " class=" + org.robolectric.shadow.api.Shadow.extract(host.activity.webviewMain).getClass() + RecordingWebView.SCRIPTS);
    }
}
