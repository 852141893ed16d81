/*
 * Tests the two version checks, CheckVersionTask in the util package and UpdateService's own,
 * against a StandInServer reached through the updateUrl meta-data. Each test runs a check through
 * check, which notes the latest dialog, starts the chosen check and waits until a newer dialog
 * appears; text joins a dialog's title and message. checkAndDownload downloads the package through
 * each dialog's positive button and then checks the requests both checks sent. versionComparisons
 * runs both checks over pairs of installed and offered versions.
 */
package com.bririvo.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.DorriFen.huanwei_uniapp.Business.Host;
import com.bririvo.AppConfig;
import com.bririvo.activity.UpdateService;
import com.bririvo.activity.UtilsActivity;
import com.bririvo.kits.http.HttpKitTest;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/** Both update checks against Apps.updateUrl() from the manifest meta-data, and their version comparison. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    StandInServer server;
    UtilsActivity screen;

    @Before public void start() throws Exception {
        Host.reset();
        server = StandInServer.start(0, Files.createTempDirectory("standin").toFile());
        // metaData replaces all the meta-data with updateUrl alone. The activity is built before
        // the static context is set.
        HttpKitTest.metaData("updateUrl", server.url() + "/update");
        screen = Robolectric.buildActivity(UtilsActivity.class).setup().get();
        AppConfig.setStaticContext(RuntimeEnvironment.getApplication());
    }

    @After public void stop() {
        server.stop();
        Host.reset();
    }

    /** Runs one check (the util one, or UpdateService's) and waits for the dialog it shows. */
    AlertDialog check(boolean util) throws InterruptedException {
        // Comparing against the dialog that was latest beforehand makes the wait end only on a
        // dialog this check showed.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        if (util) CheckVersionTask.instance().checkNow(screen, true);
        else UpdateService.CheckVersionTask.instance().checkNow(screen, true);
        assertTrue("no dialog", Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 20_000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String text(AlertDialog d) {
        return shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
    }

    @Test public void checkAndDownload() throws Exception {
        byte[] apk = new byte[150_000];
        server.setVersion("1.0.1", "修复", "u.apk", apk);
        AlertDialog d = check(true);
        // The message gives the installed 1.0.0 and the offered version, with the notes on the
        // next line.
        assertEquals("版本升级|当前版本：1.0.0 最新版本 1.0.1\n修复", text(d));
        // 确定 downloads the package into external storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work on the main looper, so the progress dialog exists before it
        // is read.
        Host.idle();
        ProgressDialog p = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("正在下载中，请稍后", shadowOf(p).getMessage());
        File got = new File(Environment.getExternalStorageDirectory(), "updata.apk");
        // At 150,000 bytes, the file reaches the full length only once the whole body has been
        // written.
        assertTrue(Host.await(() -> got.length() == apk.length, 20_000));

        d = check(false);
        assertEquals("版本升级|当前版本：1.0.0 最新版本 1.0.1\n修复", text(d));
        // UpdateService's download: its button turns to 确定 when done, on the UI thread
        AtomicBoolean offUi = new AtomicBoolean();
        TextWatcher watch = new TextWatcher() {
            // beforeTextChanged runs on whatever thread sets the text, so a change made off the
            // main looper sets offUi.
            public void beforeTextChanged(CharSequence s, int i, int j, int k) { if (Looper.myLooper() != Looper.getMainLooper()) offUi.set(true); }
            public void onTextChanged(CharSequence s, int i, int j, int k) { }
            public void afterTextChanged(Editable e) { }
        };
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running one main-looper task lets the click show its ProgressDialog before the button is
        // fetched.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Button b = ((ProgressDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        // The watcher is attached before the text changes to 确定, so it sees that change.
        b.addTextChangedListener(watch);
        assertTrue(Host.await(() -> "确定".equals(b.getText().toString()), 20_000));
        assertFalse(offUi.get());
        // Offering the installed version makes the next check show the up-to-date dialog titled
        // 提示.
        server.setVersion("1.0.0", "同一版本", "u.apk", apk);
        assertEquals("提示|您当前版本已是最新版本", text(check(false)));
        String received = server.received();
        // One check sends client=droid as a GET query and the other sends it as a POST form, both
        // to /update.
        assertTrue(received, received.contains("\"method\":\"GET\",\"path\":\"/update\",\"query\":\"&client=droid\""));
        assertTrue(received, received.contains("\"method\":\"POST\",\"path\":\"/update\",\"query\":null,\"body\":{\"client\":\"droid\"}"));
    }

    @Test public void versionComparisons() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each row holds the installed version, the offered version and the expected title. Parts
        // compare as numbers: 1.0.10 to 1.1.0 is an upgrade because 1 beats 0 in the second part.
        // 1.0.0 to 0.11.0 is not, because the first part decides. 1.2.0 to 1.3 shows that an
        // offered version with fewer parts still compares.
        String[][] cases = {{"1.0.0", "1.0.0", "提示"}, {"1.2.3", "1.2.4", "版本升级"}, {"1.2.3", "1.3.0", "版本升级"},
                {"1.9.9", "2.0.0", "版本升级"}, {"2.0.0", "1.9.9", "提示"}, {"1.2.4", "1.2.3", "提示"},
                {"1.0.10", "1.1.0", "版本升级"}, {"1.1.0", "1.0.11", "提示"}, {"1.10.0", "2.0.0", "版本升级"}, {"1.0.0", "0.11.0", "提示"}, {"1.2.0", "1.3", "版本升级"}};
        for (String[] c : cases) {
            // versionName is the value both checks read as the installed version.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = c[0];
            // A one-byte package is enough, since only the dialog title is checked here.
            server.setVersion(c[1], "", "u.apk", new byte[1]);
            for (boolean util : new boolean[] {true, false}) {
                // Both checks run on the same pair, and the assertion message names the pair and
                // the check when it fails.
                assertEquals(c[0] + " -> " + c[1] + (util ? " util" : " UpdateService"), c[2], shadowOf(check(util)).getTitle());
            }
        }
    }
}
