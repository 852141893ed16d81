/*
 * Runs a bare BaseActivity subclass under Robolectric and drives the helpers it inherits. Dialog
 * buttons are clicked through ShadowAlertDialog, and toasts, broadcasts, started intents and
 * notifications are read back through Robolectric shadows. A second and third instance of the
 * screen show that the user store and the UDID are shared between screens. A set ANDROID_ID fixes
 * the expected UDID. The UDID test clears a static cache through reflection before and after, so
 * that it does not affect other tests.
 */
package com.bririvo.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.DorriFen.huanwei_uniapp.Business.Host;
import com.DorriFen.huanwei_uniapp.R;
import com.bririvo.AppConfig;
import com.bririvo.kits.http.HttpError;
import com.bririvo.util.PathMap;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A screen built on BaseActivity uses its dialogs, toasts, loading dialogs, user store, bundles, UDID, shortcut and notification. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * An empty subclass is enough for Robolectric to build and run BaseActivity's own lifecycle.
     */
    public static class Screen extends BaseActivity {
    }

    /**
     * Clicks a button on the newest dialog, then idles the main looper so that work posted by the
     * click runs before the caller asserts.
     */
    static AlertDialog click(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        Host.idle();
        return d;
    }

    @Test public void screenHelpers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes deviceUDID predictable, as checked further down.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen s = controller.get();
        assertSame(app, AppConfig.getStaticContext());

        List<Object> answers = new ArrayList<>();
        s.showMsgDialog("标题", "内容", () -> answers.add("ok"));
        assertEquals("标题|内容", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + "|"
                + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The message dialog runs its callback on the positive button and is closed afterwards.
        assertFalse(click(DialogInterface.BUTTON_POSITIVE).isShowing());
        // two confirm dialogs open: each answers its own caller
        s.showConfirmDialog("确认", "删除？", yes -> answers.add("first " + yes));
        // The first dialog is kept here because the second one becomes the latest dialog.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        s.showConfirmDialog("确认", "删除？", answers::add);
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // The order shows each callback got its own answer: false from the first dialog's negative
        // button, true from the second dialog's positive button.
        assertEquals("[ok, first false, true]", answers.toString());
        // An HttpError is shown as a toast of its message text.
        s.showToastMessage(HttpError.error("210", "服务器返回错误", ""));
        assertEquals("服务器返回错误", ShadowToast.getTextOfLatestToast());
        s.showToastMessage("已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());

        // the user is kept in a file that other screens read
        assertFalse(s.isLogin());
        s.saveUserInfo(PathMap.one("name", "张三"));
        Screen other = Robolectric.buildActivity(Screen.class).setup().get();
        // A screen created after saveUserInfo sees the login, so the user is stored outside the
        // instance.
        assertTrue(other.isLogin());
        assertEquals("张三", other.getUserInfo("name", String.class));
        other.logOut();
        // Logging out from one screen also clears the login seen by the other.
        assertFalse(s.isLogin());

        s.push(Screen.class, PathMap.one("id", 7));
        Intent started = shadowOf(s).getNextStartedActivity();
        assertEquals(Screen.class.getName(), started.getComponent().getClassName());
        // The started intent carries the PathMap entries, and a screen built from it reads id 7
        // back through getBundleMap.
        assertEquals(7, Robolectric.buildActivity(Screen.class, started).setup().get().getBundleMap().getInt("id"));

        // The expected UDID is the name-based UUID of the ANDROID_ID's UTF-8 bytes, and it is the
        // same on every screen.
        String udid = UUID.nameUUIDFromBytes("a1b2c3d4".getBytes(StandardCharsets.UTF_8)).toString();
        assertEquals(udid, s.deviceUDID());
        assertEquals(udid, other.deviceUDID());

        s.addShortcut("环卫", R.drawable.ic_launcher_foreground, Screen.class);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent shortcut = sent.get(sent.size() - 1);
        // The shortcut is sent as the launcher's install-shortcut broadcast, with the name in
        // EXTRA_SHORTCUT_NAME and the target intent in EXTRA_SHORTCUT_INTENT.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT 环卫", shortcut.getAction() + " " + shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(Screen.class.getName(), ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());

        s.showNotification(Screen.class, R.drawable.ic_launcher_foreground);
        // The notification is posted with id 1.
        assertEquals("我的通知栏标题", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).tickerText);

        // loading dialogs do not outlive a pause
        s.startLoading(1);
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(loading.isShowing());
        // Pausing the activity must dismiss a showing loading dialog.
        controller.pause();
        assertFalse(loading.isShowing());
    }

    @Test public void udidWithoutAndroidId() throws Exception {
        // The static uuid cache is cleared through reflection so that a value left by an earlier
        // test cannot answer instead.
        Field uuid = UtilsActivity.class.getDeclaredField("uuid");
        uuid.setAccessible(true);
        uuid.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Without an ANDROID_ID, and with READ_PHONE_STATE granted, deviceUDID must still return a
        // value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        String udid = Robolectric.buildActivity(Screen.class).setup().get().deviceUDID();
        // The cache is cleared again so this test's value does not leak into later tests.
        uuid.set(null, null);
        assertNotNull(udid);
    }
}
