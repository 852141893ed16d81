/*
 * Tests the library's HTTP kits against a StandInServer started fresh for each test on a free
 * port, with a temp directory for uploads. start resets Host, sets the static context and writes
 * the apiUrl and appKey meta-data through metaData, which later tests also call to replace the
 * whole Bundle. Every request goes through call: it hands a new Got to the request and waits until
 * either data or error is set. The tests compare what the server echoed under data/... with the
 * expected method, path and parameters, and check the status and message produced by each kind of
 * failure.
 */
package com.bririvo.kits.http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.DorriFen.huanwei_uniapp.Business.Host;
import com.bririvo.AppConfig;
import com.bririvo.activity.UtilsActivity;
import com.bririvo.net.NetWorkCfg;
import com.bririvo.util.PathMap;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** HttpKit, _HttpKitOld and _HttpWebKit against the stand-in server, and HttpKit's status and error codes. */
@RunWith(RobolectricTestRunner.class)
public class HttpKitTest {
    StandInServer server;
    /**
     * The server writes uploaded file parts here. The multipart test reads the single file it
     * finds in this directory.
     */
    File kept;

    /** The application's manifest meta-data, as Apps reads it through the PackageManager. */
    public static void metaData(String... kv) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle b = new Bundle();
        // kv is read as key, value pairs, so its length must be even, or kv[i + 1] runs past the
        // end.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        // The new Bundle replaces the previous meta-data entirely, so keys set earlier, such as
        // appKey, are gone after a call that leaves them out.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = b;
    }

    /** Both kinds of callback; keeps what arrived. */
    public static class Got implements HttpPathMapResp, HttpResp {
        /**
         * Both fields are volatile, so a value set by a callback is seen by the polling wait in
         * call.
         */
        public volatile Object data;
        public volatile HttpError error;
        /**
         * Both success overloads store into data, so call ends on a PathMap reply or a plain
         * Object reply alike.
         */
        public void success(PathMap d) { data = d; }
        public void success(Object d) { data = d; }
        public void fail(HttpError e) { error = e; }
    }

    /** Starts a request with a new callback and waits for its answer on the main looper. */
    public static Got call(Consumer<Got> request) throws InterruptedException {
        Got g = new Got();
        request.accept(g);
        // Only data or error being set ends the wait. Twenty seconds with neither set fails the
        // test with "no answer".
        assertTrue("no answer", Host.await(() -> g.data != null || g.error != null, 20_000));
        return g;
    }

    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Keys are cast to String, so a non-String key throws ClassCastException. Values can be
        // any object, such as an HttpFile.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * This NetWorkCfg is named by class in the netCfgClass meta-data. base is static, so a value
     * set by the test holds for any instance made from the class name.
     */
    public static class Cfg implements NetWorkCfg {
        static String base;
        public String baseUrl() { return base; }
        public String imageUrl() { return base + "/img/"; }
        /**
         * A sucStatus of 404 makes the server's 404 reply on /v count as success, which
         * netWorkCfgAndOldKitsStatus checks.
         */
        public String sucStatus() { return "404"; }
    }

    @Before public void start() throws Exception {
        Host.reset();
        AppConfig.setStaticContext(RuntimeEnvironment.getApplication());
        kept = Files.createTempDirectory("standin").toFile();
        server = StandInServer.start(0, kept);
        // Because apiUrl ends in /api, relative paths such as /user reach /api/user. The appKey K
        // is added to requests as app_key.
        metaData("apiUrl", server.url() + "/api", "appKey", "K");
    }

    @After public void stop() {
        server.stop();
        Host.reset();
    }

    @Test public void getPostAndMultipartWithProgress() throws Exception {
        UtilsActivity screen = Robolectric.buildActivity(UtilsActivity.class).setup().get();
        Got get = call(r -> {
            HttpKit.create(HttpKit.PLATFORM.OTHER).get(screen, "/user", map("q", "1"), r);
            // The loading dialog is checked inside the lambda, after get returns and before any
            // answer, while it is still showing.
            ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            assertEquals("正在获取，请稍后!", shadowOf(loading).getMessage());
        });
        // Once the answer has arrived, the same dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        PathMap d = (PathMap) get.data;
        assertEquals("GET /api/user K 1", d.getString("data/method") + " " + d.getString("data/path") + " "
                + d.getString("data/params/app_key") + " " + d.getString("data/params/q"));
        // PHP: the value is a path segment
        d = (PathMap) call(r -> HttpKit.create().get("/user", map("q", "Tom & Jerry?"), r)).data;
        // The value is not encoded: the server sees & and ? exactly as they were, placed right
        // after the key's segment.
        assertEquals("/api/user/app_key/K/q/Tom & Jerry?", d.getString("data/path"));

        Got post = call(r -> {
            HttpKit.create().post(screen, "/user", map("name", "张三"), r);
            assertEquals("正在处理，请稍后!", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        d = (PathMap) post.data;
        // The form travels in the POST body, but app_key is still put into the path.
        assertEquals("POST /api/user/app_key/K 张三", d.getString("data/method") + " " + d.getString("data/path") + " " + d.getString("data/params/name"));

        byte[] photo = {1, 2, 3, (byte) 0xff};
        // An HttpFile value makes the request multipart, and the byte array is sent as a file part
        // named with .jpeg.
        d = (PathMap) call(r -> HttpKit.create().post("/up", map("note", "n", "photo", HttpFile.getInstance(photo, screen)), r)).data;
        assertEquals("n", d.getString("data/params/note"));
        assertTrue(d.getString("data/files/photo").endsWith(".jpeg"));
        // listFiles()[0] relies on the upload being the only file the server has written into
        // kept.
        assertArrayEquals(photo, Files.readAllBytes(kept.listFiles()[0].toPath()));

        // the old kits: show_data of a 200 reply, and the whole reply
        Got old = call(r -> _HttpKitOld.create().startPostHttpInWait(screen, "old", map("a", "1"), new HttpListResp() {
            public void success(List<Object> list) { r.data = list; }
            public void fail(HttpError e) { r.error = e; }
        }));
        assertEquals("[{name=a, value=1}]", old.data.toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Got web = call(r -> _HttpWebKit.create().startGetHttp("web", map("q", "Tom & Jerry"), r));
        assertEquals("/api/web Tom & Jerry", new PathMap(web.data).getString("data/path") + " " + new PathMap(web.data).getString("data/params/q"));
    }

    @Test public void statusAndErrorCodes() throws Exception {
        // a reply with another status: 210 with the server's message; fullBack takes it as it is
        HttpError e = call(r -> HttpKit.create(HttpKit.PLATFORM.OTHER).get("/v", map("client", "droid"), r)).error;
        assertEquals("210 没有可用的版本", e.getStatus() + " " + e.getMessage());
        assertTrue(e.getResponse().contains("\"404\""));
        // setFullBack(true) passes that same reply to success, with its status field left as it
        // came.
        PathMap d = (PathMap) call(r -> HttpKit.create(HttpKit.PLATFORM.OTHER).setFullBack(true).get("/v", map("client", "droid"), r)).data;
        assertEquals("404", d.getString("status"));
        // an answer that is no JSON object: 203, unless the kit is told the reply is not JSON
        e = call(r -> HttpKit.create(HttpKit.PLATFORM.OTHER).get(server.url() + "/_received", null, r)).error;
        assertEquals("203 数据解析失败，网络繁忙，稍后再试", e.getStatus() + " " + e.getMessage());
        // setJsonResp(false) wraps the raw text in a PathMap under the key value.
        d = (PathMap) call(r -> HttpKit.create(HttpKit.PLATFORM.OTHER).setJsonResp(false).get(server.url() + "/_received", null, r)).data;
        assertTrue(d.getString("value").startsWith("[{\"method\":\"GET\""));

        // network errors come as 210 with the message of their httperror.js code
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // ReadTimeout is static and is lowered to 500 ms here, which keeps the timeout well inside
        // call's 20-second wait.
        HttpKit.ReadTimeout = 500;
        e = call(r -> HttpKit.create().get("http://127.0.0.1:" + silent.getLocalPort() + "/x", null, r)).error;
        assertEquals("210 连接服务器超时，网络繁忙，稍后再试", e.getStatus() + " " + e.getMessage());
        // Underneath the 210, the raw response of a timeout carries status 101.
        assertEquals("101", new PathMap(e.getResponse()).getString("status"));
        // After close the port refuses connections, so the same address now gives the
        // request-failure message instead of a timeout.
        silent.close();
        e = call(r -> HttpKit.create().post("http://127.0.0.1:" + silent.getLocalPort() + "/x", map("a", "1"), r)).error;
        assertEquals("210 网络请求失败，网络繁忙，稍后再试", e.getStatus() + " " + e.getMessage());
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Setting the active network to null makes the kit report that no network is connected.
        shadowOf(cm).setActiveNetworkInfo(null);
        e = call(r -> HttpKit.create().get("/user", null, r)).error;
        assertEquals("210 网络未连接，请检查网络设置，网络繁忙，稍后再试", e.getStatus() + " " + e.getMessage());
        // the same without network in the old kit keeps the code
        e = call(r -> _HttpWebKit.create().startGetHttp("web", null, r)).error;
        // _HttpWebKit reports the raw code 102 instead of mapping it to 210.
        assertEquals("102", e.getStatus());
    }

    @Test public void netWorkCfgAndOldKitsStatus() throws Exception {
        // a NetWorkCfg class named in the meta-data gives the base URL and the success status
        Cfg.base = server.url() + "/cfg";
        metaData("apiUrl", server.url() + "/api", "netCfgClass", Cfg.class.getName());
        // in a fresh process the image URL reads the meta-data on its first use too
        com.bririvo.kits.Apps.appMetas = null;
        assertEquals(server.url() + "/cfg/img/", com.bririvo.kits.Apps.imageUrl());
        com.bririvo.kits.Apps.appMetas = null;
        assertEquals(server.url() + "/cfg/img/a.png", com.bririvo.kits.Apps.imageUrl("a.png"));
        PathMap d = (PathMap) call(r -> HttpKit.create(HttpKit.PLATFORM.OTHER).get("/v", map("client", "droid"), r)).data;
        assertEquals("404", d.getString("status"));
        // The request went to Cfg's base, /cfg, rather than to apiUrl's /api.
        assertTrue(server.received().contains("\"path\":\"/cfg/v\""));
        // _HttpWebKit passes the server's status and message on; _HttpKitOld reports them as 103
        HttpError e = call(r -> _HttpWebKit.create().startPOSTHttp(server.url() + "/v", map("client", "droid"), r)).error;
        assertEquals("404 没有可用的版本", e.getStatus() + " " + e.getMessage());
        e = call(r -> _HttpKitOld.create().startPOSTHttp(server.url() + "/v", map("client", "droid"), r)).error;
        assertEquals("103 没有可用的版本", e.getStatus() + " " + e.getMessage());
    }
}
