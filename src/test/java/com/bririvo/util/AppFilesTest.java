/*
 * Runs the library's storage, device and upload helpers in one Robolectric test, on the
 * application context set through AppConfig. It writes and reads an app file and preference
 * entries, saves a file on mounted external storage, and reads phone details from a shadowed
 * TelephonyManager. It also turns a bitmap into a file part and feeds HttpListResp two kinds of
 * reply. Where a step writes a file, the test checks that file as well as the returned value.
 */
package com.bririvo.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.bririvo.AppConfig;
import com.bririvo.kits.http.HttpError;
import com.bririvo.kits.http.HttpFile;
import com.bririvo.kits.http.HttpListResp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.entity.mime.content.FileBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** AppFile, AndroidFile's preferences, SDCardKit, DevicesInfo, HttpFile and HttpListResp. */
@RunWith(RobolectricTestRunner.class)
public class AppFilesTest {

    @Test public void filesPrefsDeviceAndParts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.setStaticContext(app);
        assertTrue(AppFile.save("cache", "内容"));
        assertEquals("内容", AppFile.read("cache"));
        // A file that was never saved reads as the empty string, not null.
        assertEquals("", AppFile.read("none"));

        AndroidFile.saveMap2Share("user", PathMap.one("name", "张三"), "share");
        assertEquals("张三", AndroidFile.readMapFromShare("user", "share").getString("name"));
        // A list is kept under the same share name as a map and read back with readListFromShare.
        AndroidFile.saveMap2Share("ids", new ArrayList<>(Arrays.asList("a", "b")), "share");
        assertEquals(Arrays.asList("a", "b"), AndroidFile.readListFromShare("ids", "share"));
        AndroidFile.removeFromShare("user", "share");
        // After removal, and for a key that was never saved, the readers return empty containers
        // rather than null.
        assertTrue(AndroidFile.readMapFromShare("user", "share").isEmpty());
        assertTrue(AndroidFile.readListFromShare("none", "share").isEmpty());

        // Storage is marked mounted before saveFile, which builds its path under
        // getExternalStorageDirectory and returns the absolute path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String saved = SDCardKit.saveFile("kit/logs", "a.txt", "日志");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "kit/logs/a.txt").getAbsolutePath(), saved);
        assertEquals("日志", new String(Files.readAllBytes(new File(saved).toPath()), "UTF-8"));

        // The permission is granted before DevicesInfo reads the number and the subscriber id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setLine1Number("13800000000");
        shadowOf(tm).setSubscriberId("460011234567890");
        DevicesInfo info = DevicesInfo.findPhoneInfo();
        assertEquals("13800000000 中国联通", info.getNativePhoneNumber() + " " + info.getProvidersName());
        assertTrue(info.getPhoneInfo().contains("\nSubscriberId(IMSI) = 460011234567890"));
        shadowOf(tm).setSubscriberId(null);
        // The same info object answers N/A once the subscriber id is null, so the provider name is
        // read afresh on each call.
        assertEquals("N/A", info.getProvidersName());

        // a picture becomes a PNG file part kept in app storage
        HttpFile picture = HttpFile.getInstance(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), app);
        // getFileBody writes the PNG into getFilesDir under getFileName and returns a FileBody for
        // that file.
        FileBody part = (FileBody) picture.getFileBody();
        assertTrue(part.getFilename().endsWith(".png"));
        assertEquals("image/png", part.getMimeType());
        assertArrayEquals(picture.getFileContent(), Files.readAllBytes(new File(app.getFilesDir(), picture.getFileName()).toPath()));
        // a file that cannot be written gives no part
        picture.setFileName("photos/a.png");
        assertThrows(RuntimeException.class, picture::getFileBody);

        // a list answer reaches the list callback as it is; anything else as an empty list
        List<Object> got = new ArrayList<>();
        HttpListResp resp = new HttpListResp() {
            public void success(List<Object> source) { got.add(source); }
            public void fail(HttpError error) { }
        };
        resp.success(Arrays.asList("x"));
        resp.success(PathMap.one("message", "m"));
        // The list reply is passed through unchanged and the PathMap reply arrives as an empty
        // list, giving [[x], []].
        assertEquals("[[x], []]", got.toString());
    }
}
