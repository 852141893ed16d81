/*
 * Drives the app from a text script inside one Robolectric run: run reads the lines, launch starts
 * the app through Host, and step turns each line into a page call, a user gesture or a system
 * event, then runs the main looper. After each step, report prints only what is new since the
 * previous report. It keeps counters into the recorded scripts, toasts, dialogs, notifications and
 * server requests, and remembers the last screen summary. Activities the app starts for a result
 * are kept in pending by request code, so steps such as pick, scan and settings back can only
 * answer a request that report has already collected. A step that throws is counted and printed,
 * and the assertion at the end fails the run if any did.
 */
package com.DorriFen.huanwei_uniapp.Business;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_Foundation.TAR_NotificationManager.Receiver.NotificationClickReceiver;
import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_Foundation.TAR_SystemPermissionsManger;
import com.DorriFen.huanwei_uniapp.utils.SharedUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xys.libzxing.zxing.activity.CaptureActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: starts the app as Android does (Host), then plays the page, the user and the system from a script
 * (-Dscript=FILE, relative to the project; one step a line, "#" lines echoed as headings, ${server} replaced by the
 * stand-in server's URL) and prints after each step what the app did. An unknown step or a bad line is reported with
 * "!!" and the run goes on; the run fails at its end when any step failed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * The Robolectric application, used for permissions, broadcasts, system services and resource
     * lookups in every step.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by report and emptied by started, so each request is answered at most once; a second
     * answer to the same code throws.
     */
    private final Map<Integer, Intent> pending = new HashMap<>(); // activities the app started for a result, by request code
    private Host host;
    /**
     * asked is the last request report printed and answered the last one permissions replied to;
     * both are compared by identity with the activity's last request, so only a different request
     * object counts as new.
     */
    private ShadowActivity.PermissionsRequest asked, answered;
    /**
     * scripts, toasts, dialogs, notes and received count the items of each recorded list already
     * printed; failed counts the steps that threw.
     */
    private int scripts, toasts, dialogs, notes, received, failed;
    /**
     * The last screen line printed, so report repeats it only when it changes.
     */
    private String screen;

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("script", "scripts/app.txt"))); // read as UTF-8
        launch();
        try {
            // n starts at 1 so it matches the line number printed with "!!".
            for (int n = 1; n <= lines.size(); n++) {
                String line = lines.get(n - 1).trim();
                // Blank lines print as empty lines and "#" lines print unchanged; neither runs a
                // step nor triggers a report.
                if (line.isEmpty() || line.startsWith("#")) { System.out.println(line.isEmpty() ? "" : line); continue; }
                System.out.println("> " + line);
                try {
                    // The placeholder is replaced before parsing, so the server URL can appear in
                    // any argument.
                    step(line.replace("${server}", host.server.url()));
                } catch (Exception e) {
                    // Counted instead of rethrown so the remaining steps still run; the report
                    // below still prints what the failing step left behind.
                    failed++;
                    say("!! line " + n + ": " + e);
                }
                report();
            }
        } finally {
            // In finally so timers, task threads and the server stop even when an Error escapes a
            // step.
            host.stop();
        }
        assertEquals("steps that failed", 0, failed);
    }

    private void launch() throws Exception {
        host = Host.start(SharedUtils.isFirstIn(app)); // a clean install is a first run; runtime permissions stay as given
        shadowOf(host.activity.webviewMain).pushEntryToHistory(host.activity.webviewMain.getUrl()); // the start page opens the page's history
        // These two restart at zero because Host.start clears the recorded scripts and builds a
        // new server; the toast, dialog and notification lists persist, so their counters persist
        // as well.
        scripts = received = 0;
        // Emptying it makes the first report after a launch print the screen line even when it
        // equals the one printed before a restart.
        screen = "";
        // Requests made by the previous activity cannot be answered once it is gone.
        pending.clear();
        say("app started; stand-in server " + host.server.url());
        report();
    }

    private void step(String line) throws Exception {
        String[] w = line.split("\\s+");
        // arg is everything after the step word and rest everything after the second word, inner
        // spacing kept: for call login {"a": 1}, w[1] is login and rest is {"a": 1}.
        String arg = line.substring(w[0].length()).trim(), rest = w.length > 1 ? arg.substring(w[1].length()).trim() : ""; // after the step, the 1st word
        Activity a = host.activity;
        // For the five listed words the whole argument joins the switch key, so "privacy agree" or
        // "bluetooth on" selects its own case; any other word is the key by itself.
        switch (w[0] + (w[0].matches("privacy|settings|notify|install|bluetooth") ? " " + arg : "")) {
            case "call": host.call(w[1], rest); break;
            // The time is in seconds and may be fractional: wait 1.5 runs the looper and sleeps
            // for 1500 ms of real time, since the condition never holds.
            case "wait": Host.await(() -> false, (long) (Double.parseDouble(w[1]) * 1000)); break;
            case "shot": shot(arg); break;
            case "photo": photo(arg); break;
            // Stopping first ends the old activity's timers, threads and server before a new Host
            // is built.
            case "restart": host.stop(); launch(); break;
            case "grant": case "deny": permissions(w); break;
            case "privacy check": case "privacy policy": // the box, the policy text
                // The control is found by its resource id name inside the dialog showing on top.
                showingDialog().findViewById(id(arg.equals("check") ? "privacy_check" : "tv_privacy")).performClick();
                break;
            case "privacy agree": case "privacy disagree":
                int button = arg.equals("agree") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
                ((AlertDialog) showingDialog()).getButton(button).performClick();
                break;
            case "dialog": click(showingDialog().getWindow().getDecorView(), arg); break;
            // The view id is looked up by resource name in the app's package and clicked on the
            // activity.
            case "tap": a.findViewById(id(w[1])).performClick(); break;
            case "page": shadowOf(host.activity.webviewMain).pushEntryToHistory(arg); break; // the page follows a link of its own
            case "back":
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "pick": pick(Arrays.copyOfRange(w, 1, w.length)); break;
            case "scan": scan(arg); break;
            // Answers the location-settings screen as cancelled, with no data.
            case "settings back": shadowOf(a).receiveResult(started(TAR_SystemPermissionsManger.REQUEST_CODE_LOCATION_SETTINGS), Activity.RESULT_CANCELED, null); break;
            case "gps":
                // on and off switch both the location setting and the GPS provider; anything else
                // is read as a latitude and a longitude for a fix.
                if (w[1].matches("on|off")) {
                    shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(w[1].equals("on"));
                    shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, w[1].equals("on"));
                } else if (!host.gpsFix(Double.parseDouble(w[1]), Double.parseDouble(w[2]))) {
                    throw new IllegalStateException("the fix reached no location listener of the app");
                }
                break;
            // The adapter's state is set before the broadcast, so a receiver that queries the
            // adapter already sees it on.
            case "bluetooth on": Host.bluetoothOn(); app.sendBroadcast(bluetoothState(BluetoothAdapter.STATE_ON)); break;
            case "bluetooth off":
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
                app.sendBroadcast(bluetoothState(BluetoothAdapter.STATE_OFF));
                break;
            case "device": { // device <name> <mac> <rssi>
                // The RSSI is parsed as a short, the type of EXTRA_RSSI; a value outside that
                // range throws NumberFormatException and fails the step.
                BluetoothDevice d = ShadowBluetoothDevice.newInstance(w[2]);
                shadowOf(d).setName(w[1]);
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                        .putExtra(BluetoothDevice.EXTRA_RSSI, Short.parseShort(w[3])));
                break;
            }
            case "notify click": app.sendBroadcast(new Intent(app, NotificationClickReceiver.class)); break;
            // Only registers the package with the package manager, so a check for that installed
            // package finds it.
            case "install amap": shadowOf(app.getPackageManager()).addPackage("com.autonavi.minimap"); break;
            case "notification": host.activity.showIntentActivityNotify(); break;
            case "server": // server notify <token> <json>: the back end holds a notification for the token's next poll
                if (!w[1].equals("notify") || w.length < 4) throw new IllegalArgumentException("server notify <token> <json>");
                // The JSON is what follows the token in rest, so it may contain spaces: server
                // notify t1 {"a": 1} stores {"a": 1} for t1.
                host.server.putNotification(w[2], rest.substring(w[2].length()).trim());
                break;
            default: throw new IllegalArgumentException("unknown step '" + line + "'");
        }
        // Runs the main looper for 100 ms after each step so posted work lands before the report.
        Host.idle();
    }

    /** Answers the pending permission request as the user does; with none pending, sets them in the app's settings. */
    private void permissions(String[] w) {
        // forever matters only for a denial, where it turns off the rationale flag as after "don't
        // ask again".
        boolean grant = w[0].equals("grant"), forever = w.length > 1 && w[1].equals("forever");
        ShadowActivity.PermissionsRequest req = shadowOf(host.activity).getLastRequestedPermission();
        // An already answered request is no longer pending, so a later grant or deny changes only
        // the settings.
        boolean open = req != null && req != answered;
        List<String> perms = new ArrayList<>();
        // Short names get the prefix, so CAMERA becomes android.permission.CAMERA; names
        // containing a dot are taken as given.
        for (int i = forever ? 2 : 1; i < w.length; i++) perms.add(w[i].contains(".") ? w[i] : "android.permission." + w[i]);
        if (perms.isEmpty() && !open) throw new IllegalStateException("no permission request pending");
        // With no names, the answer covers every permission the pending request asked for.
        if (perms.isEmpty()) perms.addAll(Arrays.asList(req.requestedPermissions));
        String[] p = perms.toArray(new String[0]);
        if (grant) shadowOf(app).grantPermissions(p); else shadowOf(app).denyPermissions(p);
        // Rationale stays on only after a plain denial; a grant or a forever denial turns it off.
        for (String s : p) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(s, !grant && !forever);
        if (!open) { say("no request pending: set in the app's settings"); return; }
        answered = req;
        int[] results = new int[req.requestedPermissions.length];
        // Each result is read back from the app's permission state, so naming only some
        // permissions answers just those and the rest keep their current state.
        for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(req.requestedPermissions[i]);
        host.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
    }

    private void pick(String[] files) {
        Intent data = new Intent();
        for (String f : files) {
            Uri uri = Uri.fromFile(new File(f).getAbsoluteFile());
            // The first file becomes the data URI; every file, the first included, goes into the
            // ClipData for callers that read several.
            if (data.getData() == null) data.setData(uri);
            if (data.getClipData() == null) data.setClipData(ClipData.newRawUri("", uri));
            else data.getClipData().addItem(new ClipData.Item(uri));
        }
        // Picking no files answers RESULT_CANCELED, still with the empty intent.
        shadowOf(host.activity).receiveResult(started(JavascriptInterface.REQUEST_CODE_CHOOSE_PHOTO_ALBUM), files.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** The scanner that the app started sees a QR code of the text in a camera frame; its result goes back to the app. */
    private void scan(String text) throws Exception {
        // The scanner must have been started for result with request code 1000.
        Intent request = started(1000);
        ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class, request).setup();
        // Read by reflection from the scanner's field named camera.
        Camera camera = ReflectionHelpers.getField(c.get(), "camera"); // the camera the scanner opened
        if (camera == null) throw new IllegalStateException("the scanner has no camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code fills three quarters of the shorter side, centred: a 640x480 preview gives side
        // 360, left 140, top 60.
        int side = Math.min(size.width, size.height) * 3 / 4, left = (size.width - side) / 2, top = (size.height - side) / 2;
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, hints);
        // 128 in every byte leaves the chroma neutral; only the luminance plane is overwritten
        // below.
        byte[] frame = new byte[size.width * size.height * 3 / 2]; // NV21: the luminance plane, then the chroma
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (x >= left && y >= top && x < left + side && y < top + side && qr.get(x - left, y - top) ? 16 : 235);
        shadowOf(camera).invokePreviewCallback(frame);
        Activity scanner = c.get();
        // The scanner finishing after one frame is taken as a read; if it is still open the step
        // fails.
        if (!scanner.isFinishing()) throw new IllegalStateException("the scanner read no code");
        // The scanner goes through the rest of its lifecycle before its result is handed to the
        // app.
        c.pause().stop().destroy();
        shadowOf(host.activity).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** The activity's window, with the showing dialogs over it (dimmed as Android does), as a PNG. */
    private void shot(String name) throws Exception {
        View decor = host.activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        decor.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            View v = d.getWindow().getDecorView();
            // Each showing dialog dims all drawn before it, with black at alpha 0x99, then is
            // drawn centred.
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((b.getWidth() - v.getWidth()) / 2f, (b.getHeight() - v.getHeight()) / 2f);
            v.draw(canvas);
            canvas.restore();
        }
        save(b, name, Bitmap.CompressFormat.PNG);
    }

    /** The camera's photo: 1400x1000 of noise, a JPEG well over Luban's 100 KB. */
    private void photo(String name) throws Exception {
        // Seeding with the name's hash gives the same noise for the same name on every run; OR-ing
        // 0xff000000 makes each pixel opaque.
        int[] noise = new Random(name.hashCode()).ints(1400 * 1000).map(c -> c | 0xff000000).toArray();
        save(Bitmap.createBitmap(noise, 1400, 1000, Bitmap.Config.ARGB_8888), name, Bitmap.CompressFormat.JPEG);
    }

    private void save(Bitmap b, String name, Bitmap.CompressFormat format) throws Exception {
        File f = new File(name).getAbsoluteFile();
        // Parent directories are created so a path such as shots/a.png can be written.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            // Quality 90 affects JPEG; PNG is lossless and ignores it.
            b.compress(format, 90, out);
        }
        say("picture " + f + " (" + b.getWidth() + "x" + b.getHeight() + ", " + f.length() + " bytes)");
    }

    /** Prints what the app did since the last step. */
    private void report() {
        List<String> js = RecordingWebView.SCRIPTS;
        while (scripts < js.size()) say("js " + js.get(scripts++));
        List<Toast> shown = shadowOf(app).getShownToasts();
        while (toasts < shown.size()) say("toast " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts++)), "text"));
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        while (dialogs < ds.size()) say("dialog" + texts(ds.get(dialogs++).getWindow().getDecorView(), new StringBuilder()));
        ShadowActivity.PermissionsRequest req = shadowOf(host.activity).getLastRequestedPermission();
        // The assignment inside the message marks this request as printed.
        if (req != null && req != asked) say("asks for " + String.join(" ", (asked = req).requestedPermissions) + " (request " + req.requestCode + ")");
        for (ShadowActivity.IntentForResult i; (i = shadowOf(host.activity).getNextStartedActivityForResult()) != null; ) {
            // Negative codes come from plain starts without a result; only codes 0 and above are
            // kept to be answered.
            if (i.requestCode >= 0) pending.put(i.requestCode, i.intent);
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.intent.getAction())) continue; // the system's dialog: "asks for"
            say("starts " + i.intent + (i.intent.getExtras() != null ? " " + i.intent.getExtras() : "")
                    + (i.requestCode >= 0 ? " for result " + i.requestCode : ""));
        }
        List<Notification> ns = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // The sublist runs from the old count to the new one, with notes updated in the call: with
        // 2 printed and 3 present, only the third prints.
        for (Notification n : ns.subList(notes, notes = ns.size()))
            say("notification " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT)
                    + (n.contentIntent != null ? ", opens " + shadowOf(n.contentIntent).getSavedIntent() : ""));
        // The server's request log is parsed as a JSON array each time; only entries past received
        // are printed.
        JSONArray got = JSON.parseArray(host.server.received());
        while (received < got.size()) say("server got " + got.get(received++));
        ShadowWebView web = shadowOf(host.activity.webviewMain);
        if (web.wasClearCacheCalled()) say("webview cache cleared");
        // Reset by reflection so the next report mentions a clear only if the app clears the cache
        // again.
        ReflectionHelpers.setField(web, "clearCacheCalled", false);
        String now = "screen: page " + web.getLastLoadedUrl() + ", reloads " + web.getReloadInvocations() + ", back " + web.getGoBackInvocations()
                + ", loading " + (host.activity.findViewById(id("loading")).getVisibility() == View.VISIBLE ? "shown" : "closed")
                + (host.activity.isFinishing() ? ", activity finishing" : "");
        if (!now.equals(screen)) say(screen = now);
    }

    /** The texts of a window: " | text", " [button]", " [ ] checkbox". */
    private static StringBuilder texts(View v, StringBuilder s) {
        // Views that are invisible or gone are skipped together with their children.
        if (v.getVisibility() != View.VISIBLE) return s;
        if (v instanceof CheckBox) s.append(((CheckBox) v).isChecked() ? " [x]" : " [ ]");
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            s.append(v instanceof Button && !(v instanceof CheckBox) ? " [" + ((TextView) v).getText() + "]" : " | " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
        return s;
    }

    private static void click(View window, String text) {
        ArrayList<View> hits = new ArrayList<>();
        // The text match ignores case and accepts containment; the first shown Button among the
        // hits is clicked.
        window.findViewsWithText(hits, text, View.FIND_VIEWS_WITH_TEXT);
        for (View h : hits) if (h instanceof Button && h.isShown()) { h.performClick(); return; }
        throw new IllegalStateException("no button '" + text + "' in the dialog");
    }

    private static Dialog showingDialog() {
        List<Dialog> ds = ShadowDialog.getShownDialogs();
        // Searched newest first, so the most recently shown dialog that is still open wins.
        for (int i = ds.size() - 1; i >= 0; i--) if (ds.get(i).isShowing()) return ds.get(i);
        throw new IllegalStateException("no dialog showing");
    }

    private static Intent bluetoothState(int state) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }

    private Intent started(int requestCode) {
        // Removed, so each request can be answered only once.
        Intent i = pending.remove(requestCode);
        if (i == null) throw new IllegalStateException("the app started no activity for result " + requestCode);
        return i;
    }

    private int id(String name) {
        // getIdentifier answers 0 for an unknown name, which is turned here into an error naming
        // it.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no view id " + name);
        return id;
    }

    private static void say(String s) {
        System.out.println("  " + s);
    }
}
