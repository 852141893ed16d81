/*
 * Robolectric tests that start MainActivity through a Host helper and check its startup wiring and
 * user-facing behaviour. Each test stores its Host in the host field, so the @After method can
 * stop it even when an assertion fails. Host.start takes a first-run flag, and the tests that do
 * not exercise the permission prompts pass PERMS as well. Host.idle, Host.await and
 * Host.awaitCallback let a test wait for main-looper work, background threads and page callbacks.
 * Most checks read Robolectric shadows (toasts, dialogs, started activities, WebView calls)
 * instead of real UI.
 */
package com.DorriFen.huanwei_uniapp.Business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.DorriFen.huanwei_uniapp.QHApplicatioin;
import com.DorriFen.huanwei_uniapp.R;
import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.AMapLocation.TAR_AMapLocation;
import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_Foundation.TAR_NotificationManager.Receiver.NotificationClickReceiver;
import com.DorriFen.huanwei_uniapp.Tasks.ScanBlueTask;
import com.DorriFen.huanwei_uniapp.Tasks.UploadBleInfoTask;
import com.DorriFen.huanwei_uniapp.publics.URLManager;
import com.DorriFen.huanwei_uniapp.utils.GlobalData;
import com.DorriFen.huanwei_uniapp.utils.SharedUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;
import pub.devrel.easypermissions.RationaleDialogFragmentCompat;

/** The start, the first-run privacy dialog, the back key, the buttons, the notification click, the return from the location settings and the notification. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The five permissions the activity is expected to request together with code 10000, in this
     * exact order, because the assertions compare them as lists.
     */
    static final String[] PERMS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    Host host;

    /**
     * The null check covers a test that failed before Host.start returned.
     */
    @After public void end() { if (host != null) host.stop(); }

    /** A later run: the screen, the bridge, GlobalData, the tasks, the animation; the rationale for the missing permissions at once. */
    @Test public void startLaterRun() throws Exception {
        // Marking CAMERA as needing a rationale before the start is what makes the rationale
        // dialog appear, rather than a direct request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        host = Host.start(false);
        MainActivity a = host.activity;
        assertTrue(RuntimeEnvironment.getApplication() instanceof QHApplicatioin);
        assertSame(a.webviewMain, a.findViewById(R.id.webview_main));
        assertEquals(URLManager.WebViewLoadingUrl, shadowOf(a.webviewMain).getLastLoadedUrl());
        assertNotNull(host.bridge);
        assertSame(a, GlobalData.mMainActivity);
        assertSame(a.webviewMain, GlobalData.mWebView);
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading).getVisibility());
        View circle = a.findViewById(R.id.progress_circular);
        assertEquals(View.VISIBLE, circle.getVisibility());
        // Robolectric cuts the endless animation to two rounds, over before the start returns: the animator the view
        // keeps from startAnim until stopAnim tells that it runs
        Field anim = circle.getClass().getDeclaredField("mAnimator");
        anim.setAccessible(true);
        assertNotNull("the progress circle is animated", anim.get(circle));
        // The two background tasks are threads, so every live thread is scanned for one of each
        // type, polling for up to 5 seconds because they may start after onCreate has returned.
        assertTrue(Host.await(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof UploadBleInfoTask && t.isAlive())
                && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof ScanBlueTask && t.isAlive()), 5000));
        // A null latest dialog relies on no other AlertDialog having been shown earlier in this
        // test.
        assertNull("no privacy dialog after the first run", ShadowAlertDialog.getLatestAlertDialog());
        // The EasyPermissions rationale is a DialogFragment found by its library tag, and its
        // message must be the app's camera_and_location_rationale string.
        DialogFragment rationale = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(RationaleDialogFragmentCompat.TAG);
        assertNotNull(rationale);
        assertTrue(rationale.getDialog().isShowing());
        assertEquals(a.getString(R.string.camera_and_location_rationale),
                ((TextView) rationale.getDialog().findViewById(android.R.id.message)).getText().toString());
        // the user accepts the rationale: the system asks for the five permissions
        ((androidx.appcompat.app.AlertDialog) rationale.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The request uses code 10000, the same code that is passed back to
        // onRequestPermissionsResult below.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(10000, asked.requestCode);
        assertEquals(Arrays.asList(PERMS), Arrays.asList(asked.requestedPermissions));
        // permanently denied (no rationale any more) -> the app-settings dialog
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // All five are denied while CAMERA no longer asks for a rationale; EasyPermissions takes
        // that as permanent denial and opens AppSettingsDialog, which shows up as a holder
        // activity started for result with the library's default request code.
        int[] denied = new int[PERMS.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(10000, PERMS, denied);
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, settings.requestCode);
        // destroyed, as on rotation: the two 10-second timers end with the activity
        host.controller.pause().stop().destroy();
        // A cancelled java.util.Timer rejects new tasks with IllegalStateException, so scheduling
        // on each one proves that both were cancelled when the activity was destroyed.
        for (Timer t : new Timer[]{a.updateLocationTimer, a.refreshNotificationDataTimer})
            assertThrows(IllegalStateException.class, () -> t.schedule(new TimerTask() { public void run() {} }, 1));
    }

    /** The page's own origin gets the location, this time only; another origin none (both chrome clients). */
    @Test public void geolocationOnlyForThePage() throws Exception {
        host = Host.start(false, PERMS);
        List<String> got = new ArrayList<>();
        // The origin string is the server URL with a trailing slash, as the page's own origin.
        String own = host.server.url() + "/";
        // The WebView's installed chrome client and a new SafeWebChromeClient get the same two
        // origins, which gives four entries in call order.
        for (WebChromeClient client : new WebChromeClient[]{shadowOf(host.activity.webviewMain).getWebChromeClient(),
                new com.DorriFen.huanwei_uniapp.SafeWebChromeClient()}) {
            // Each callback records origin + allow + retain, so "truefalse" means allowed but not
            // remembered, and "falsefalse" means refused.
            client.onGeolocationPermissionsShowPrompt(own, (origin, allow, retain) -> got.add(origin + allow + retain));
            client.onGeolocationPermissionsShowPrompt("http://127.0.0.2/", (origin, allow, retain) -> got.add(origin + allow + retain));
        }
        assertEquals(Arrays.asList(own + "truefalse", "http://127.0.0.2/falsefalse", own + "truefalse", "http://127.0.0.2/falsefalse"), got);
    }

    /** The first run: the privacy dialog's policy link, 同意 unchecked and checked, and 不同意. */
    @Test public void privacyDialog() throws Exception {
        host = Host.start(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull("no request before the user agrees", shadowOf(host.activity).getLastRequestedPermission());
        // The policy link opens a VIEW intent; only the http prefix is checked, not the exact
        // address.
        dialog.findViewById(R.id.tv_privacy).performClick();
        Intent policy = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertTrue(policy.getDataString().startsWith("http"));
        // Agreeing with the checkbox unticked only shows a toast and leaves the dialog open, with
        // no permission request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("请勾选隐私策略", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
        ((CheckBox) dialog.findViewById(R.id.privacy_check)).setChecked(true);
        // With the box ticked, agreeing closes the dialog, stores isFirstIn as false and starts
        // the same five-permission request that later runs use.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertFalse(SharedUtils.isFirstIn(host.activity));
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(10000, asked.requestCode);
        assertEquals(Arrays.asList(PERMS), Arrays.asList(asked.requestedPermissions));
        assertFalse(host.activity.isFinishing());
        // Stopped here because the second start below replaces host, and @After only stops the
        // host stored last.
        host.stop();

        host = Host.start(true);
        // Refusing finishes the activity without any permission request and leaves isFirstIn true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(host.activity.isFinishing());
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
        assertTrue(SharedUtils.isFirstIn(host.activity));
    }

    /** Back goes back in the page; else the first press toasts, a second within 3 s goes home, a later one toasts again. */
    @Test public void backKey() throws Exception {
        host = Host.start(false, PERMS);
        MainActivity a = host.activity;
        ShadowWebView web = shadowOf(a.webviewMain);
        // While the page has history, Back is consumed by WebView.goBack and shows no toast.
        web.setCanGoBack(true);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        assertNull(ShadowToast.getTextOfLatestToast());
        // With no page history, the first press only shows a toast; the next press within 3 s
        // starts the home screen without finishing the activity, and the toast count stays at 1.
        web.setCanGoBack(false);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再次点击返回桌面！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        // Moving the last press back past the 3-second window makes the next press count as a
        // first press again: a second toast and no home intent.
        a.lastClickTime = System.currentTimeMillis() - 3500; // the previous press was 3.5 s ago
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(2, ShadowToast.shownToastCount());
        // The goBack count is still 1, so the presses without history never called it.
        assertEquals(1, web.getGoBackInvocations());
    }

    /** button_claer clears the cache without loading; button_reload loads the fixed page under NETWORK_BURL. */
    @Test public void buttons() throws Exception {
        host = Host.start(false, PERMS);
        ShadowWebView web = shadowOf(host.activity.webviewMain);
        Field cleared = ShadowWebView.class.getDeclaredField("clearCacheCalled"); // onCreate cleared it already
        cleared.setAccessible(true);
        // Resetting the shadow's private flag lets the next assertion see the button's own
        // clearCache call rather than the one made in onCreate.
        cleared.setBoolean(web, false);
        host.activity.findViewById(R.id.button_claer).performClick();
        assertTrue(web.wasClearCacheCalled());
        // The last loaded URL has not changed, so clearing the cache did not load a page.
        assertEquals(URLManager.WebViewLoadingUrl, web.getLastLoadedUrl());
        host.activity.findViewById(R.id.button_reload).performClick();
        // Reload loads a fixed hash route on the server's base URL, not the current page.
        assertEquals(host.server.url() + "/#/pages/work/tiaoban/TiaobanApplyList", web.getLastLoadedUrl());
    }

    /** The click broadcast reaches the page's notificationClickJumpCallback through EventBus. */
    @Test public void notificationClick() throws Exception {
        host = Host.start(false, PERMS);
        // host.call passes a page method name and a JSON string with callbackMethodName and data;
        // here the listener gets callbackUrl /pages/msg.
        host.call("startListenNotificationData", "{\"callbackMethodName\":\"onNotify\",\"data\":{\"url\":\"\",\"callbackUrl\":\"/pages/msg\"}}");
        // The click is simulated by an explicit broadcast to NotificationClickReceiver.
        host.activity.sendBroadcast(new Intent(host.activity, NotificationClickReceiver.class));
        // The page gets the JavascriptResponse JSON with code true, msg 成功 and only callbackUrl in
        // data, without the request's url field; the wait is up to 5 seconds because delivery goes
        // through EventBus.
        assertEquals("{\"code\":true,\"msg\":\"成功\",\"data\":{\"callbackUrl\":\"/pages/msg\"}}",
                Host.awaitCallback(JavascriptHeader.Macro_notificationClickJumpCallback, 5000));
        // Pins the callback's name, so renaming the constant's value also breaks this test.
        assertEquals("notificationClickJumpCallback", JavascriptHeader.Macro_notificationClickJumpCallback);
    }

    /** Back from the location settings (1315): GPS still off -> asked again; on -> location started and the page reloaded after 2 s. */
    @Test public void backFromLocationSettings() throws Exception {
        host = Host.start(false, PERMS);
        MainActivity a = host.activity;
        ShadowLocationManager lm = shadowOf(a.getSystemService(LocationManager.class));
        // The permission is granted but GPS is off, so startLocation from the page opens the
        // location settings page with code 1315 and does not start the location client.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.call("startLocation", "{\"callbackMethodName\":\"onStart\",\"data\":{}}");
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
        assertEquals(1315, asked.requestCode);
        assertFalse(TAR_AMapLocation.getInstance(a).isStarted());

        // Coming back with GPS still off opens the settings again; the result code is
        // RESULT_CANCELED both times, so only the GPS state decides what happens.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        Host.idle();
        asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
        assertEquals(1315, asked.requestCode);

        // Both location and the GPS provider are turned on before the second return, so this time
        // the check passes.
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        int reloads = shadowOf(a.webviewMain).getReloadInvocations();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // Advancing the main looper by 1.9 s, just under the 2-second delay, must show no reload
        // and no further settings request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals("no reload before 2 s", reloads, shadowOf(a.webviewMain).getReloadInvocations());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // Then real time is allowed, up to 10 s, for the client to start and for exactly one
        // reload to happen.
        assertTrue(Host.await(() -> TAR_AMapLocation.getInstance(a).isStarted()
                && shadowOf(a.webviewMain).getReloadInvocations() == reloads + 1, 10_000));
    }

    /** Notification 100 whose content intent reopens MainActivity. */
    @Test public void notification() throws Exception {
        host = Host.start(false, PERMS);
        host.activity.showIntentActivityNotify();
        Notification n = shadowOf(host.activity.getSystemService(NotificationManager.class)).getNotification(100);
        assertNotNull(n);
        assertEquals("点击跳转", n.extras.getString(Notification.EXTRA_TEXT));
        // The content intent must be an activity PendingIntent aimed at MainActivity, and the
        // FLAG_AUTO_CANCEL bit means the notification goes away once it is tapped.
        assertTrue(shadowOf(n.contentIntent).isActivity());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }
}
