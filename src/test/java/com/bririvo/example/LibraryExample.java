/*
 * Drives the library end to end the way an app would. The test starts a StandInServer, points the
 * app's manifest meta-data at it and builds TaskListActivity. That activity sends a GET through
 * HttpKit in onCreate and a POST in signIn. Every step writes a line through say into the shared
 * LOG. Because the replies arrive asynchronously, the test waits on said for the GET line before
 * signing in, and for the POST line before running CheckVersionTask. It then clicks the update
 * dialog to download the package into external storage and prints the requests the server
 * recorded.
 */
package com.bririvo.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;

import com.DorriFen.huanwei_uniapp.Business.Host;
import com.bririvo.activity.BaseActivity;
import com.bririvo.kits.Apps;
import com.bririvo.kits.http.HttpError;
import com.bririvo.kits.http.HttpKit;
import com.bririvo.kits.http.HttpPathMapResp;
import com.bririvo.util.CheckVersionTask;
import com.bririvo.util.PathMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/**
 * The library used as an app uses it: a screen built on BaseActivity asks its API (the stand-in server on 127.0.0.1,
 * named by the app's meta-data apiUrl and updateUrl) for data through HttpKit and reads the answer with PathMap, keeps
 * the signed-in user with saveUserInfo / isLogin, and checks for a newer version with CheckVersionTask. Prints what came
 * back. Run: bash build.sh test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * A CopyOnWriteArrayList lets said iterate over the lines while callbacks append to them,
     * without a ConcurrentModificationException.
     */
    static final List<String> LOG = new CopyOnWriteArrayList<>();

    /** A screen of an app built on the library: its task list, its sign-in and its version check. */
    public static class TaskListActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            say("API " + Apps.apiUrl() + ", updates " + Apps.updateUrl());
            Map<String, Object> query = new HashMap<>();
            query.put("keyword", "清扫");
            query.put("page", 2);
            // The query map goes out with the GET. The reply is read by slash-separated paths, and
            // a number such as the 0 in show_data/0/name indexes a list.
            HttpKit.create(HttpKit.PLATFORM.OTHER).get(this, "/api/tasks", query, new HttpPathMapResp() {
                @Override
                public void success(PathMap data) {
                    // The data/method, data/path and data/params values are the server's view of
                    // the request, so this line shows the query's round trip.
                    say("GET /api/tasks: " + data.getString("message") + "; the server saw " + data.getString("data/method") + " "
                            + data.getString("data/path") + " keyword=" + data.getString("data/params/keyword")
                            + " page=" + data.getInt("data/params/page") + "; first field " + data.getString("show_data/0/name"));
                }

                @Override
                public void fail(HttpError error) {
                    // The failure line starts with GET as well, so the test's wait on said("GET")
                    // ends whether the request succeeds or fails.
                    say("GET /api/tasks failed: " + error.getStatus() + " " + error.getMessage());
                }
            });
        }

        /**
         * The test calls this after the GET line appears. The form fields come back under
         * data/params, and success keeps them as the user.
         */
        void signIn(String username, String fullname) {
            say("before sign-in isLogin=" + isLogin());
            Map<String, Object> form = new HashMap<>();
            form.put("username", username);
            form.put("fullname", fullname);
            HttpKit.create(HttpKit.PLATFORM.OTHER).post(this, "/api/user/signin", form, new HttpPathMapResp() {
                @Override
                public void success(PathMap data) {
                    // saveUserInfo stores the echoed form, and getUserInfo then reads single
                    // fields of it by key and type.
                    saveUserInfo(data.getPathMap("data/params"));
                    say("POST /api/user/signin: " + data.getString("message") + "; kept user " + getUserInfo("fullname", String.class)
                            + " (" + getUserInfo("username", String.class) + "), isLogin=" + isLogin());
                    // logOut runs in the same callback, so the line above records the signed-in
                    // state and the line below records the state after clearing.
                    logOut();
                    say("after logOut isLogin=" + isLogin());
                }

                @Override
                public void fail(HttpError error) {
                    say("POST /api/user/signin failed: " + error.getStatus() + " " + error.getMessage());
                }
            });
        }
    }

    @Test
    public void run() throws Exception {
        // Port 0 takes a free port, and server.url() gives the resulting address. The temp
        // directory is where the server writes uploaded files.
        StandInServer server = StandInServer.start(0, Files.createTempDirectory("standin").toFile());
        try {
            byte[] pkg = "the new version's package".getBytes(StandardCharsets.UTF_8);
            // The length of pkg is what the download wait compares the written file against
            // further down.
            server.setVersion("1.2.0", "新增任务列表", "huanwei-1.2.0.apk", pkg);
            // The app's manifest meta-data, as its settings file would give them: the API and update URLs.
            Application app = RuntimeEnvironment.getApplication();
            // getInternalMutablePackageInfo edits the PackageInfo that Robolectric returns for
            // this app, so Apps reads these values as manifest meta-data.
            PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            info.applicationInfo.metaData = new Bundle();
            info.applicationInfo.metaData.putString("apiUrl", server.url());
            info.applicationInfo.metaData.putString("updateUrl", server.url() + "/api/app/version");
            // Without this, a cache filled by an earlier read in the same JVM would keep serving
            // the old URLs.
            Apps.appMetas = null; // read afresh

            // setup() runs onCreate, so the GET has already been sent when this returns.
            TaskListActivity screen = Robolectric.buildActivity(TaskListActivity.class).setup().get();
            // Waiting for the GET line before signIn keeps the two requests' log lines in order.
            assertTrue("the task list came back", Host.await(() -> said("GET"), 15_000));
            screen.signIn("zhangsan", "张三");
            assertTrue("the sign-in came back", Host.await(() -> said("POST"), 15_000));
            // The check shows an AlertDialog. The wait below accepts only the one titled 版本升级,
            // because 提示 is the title used when no newer version is offered.
            CheckVersionTask.instance().checkNow(screen, true);
            assertTrue("the update dialog", Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "版本升级".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 15_000));
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            say("version check: " + shadowOf(update).getTitle() + " | " + String.valueOf(shadowOf(update).getMessage()).replace('\n', ' ') + " ["
                    + update.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "] [" + update.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone has its storage card in
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the user takes the update: it is downloaded
            File apk = new File(Environment.getExternalStorageDirectory(), "updata.apk");
            // The result of this wait is not asserted. The next line prints the length reached, so
            // a short download shows up in the output.
            Host.await(() -> apk.length() == pkg.length, 15_000);
            say("downloaded " + apk + " (" + apk.length() + " of " + pkg.length + " bytes)");
            say("the server got " + server.received());
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop();
        }
    }

    /**
     * Matching a prefix lets both the success line and the failure line of a request end the wait.
     */
    static boolean said(String start) {
        for (String s : LOG) if (s.startsWith(start)) return true;
        return false;
    }

    /**
     * Each line goes to LOG, which said scans, and also to standard output with a LIB prefix.
     */
    static void say(String s) {
        LOG.add(s);
        System.out.println("LIB " + s);
    }
}
