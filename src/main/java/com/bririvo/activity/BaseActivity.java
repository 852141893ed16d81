/*
 * Base activity that sets up shared app state and offers navigation, session and system helpers to
 * its subclasses. On creation it records the application context in AppConfig, registers the
 * activity with ExitApplication, hides the soft keyboard and caches the display metrics that the
 * screen-size getters read. The push variant that takes an object wraps the value in a one-entry
 * map under BUNDLE_VALUE and sends it as compact JSON in a Bundle string. On the receiving side,
 * getBundleValue and its typed variants parse that string back. User info is kept through
 * putValueToFile and getValueFromFile under one fixed key, which isLogin and logOut also use.
 */
package com.bririvo.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bririvo.AppConfig;
import com.bririvo.kits.ExitApplication;
import com.bririvo.util.PathMap;

import java.util.Map;

import org.nutz.json.Json;
import org.nutz.json.JsonFormat;

public class BaseActivity extends UtilsActivity {
    /**
     * Serves as both the file name and the key, so saveUserInfo, getUserInfo, isLogin and logOut
     * all share one stored slot.
     */
    private static final String _k_user_store_key = "_k_user_store_key";
    /**
     * Names both the Bundle extra and the single entry inside its JSON map, so push(Class, Object)
     * and getBundleValue must use the same key.
     */
    private static final String BUNDLE_VALUE = "__bundleValue";

    /**
     * Chooses whether converTo parses the JSON as a list of clazz or as one clazz instance.
     */
    public enum TO_TYPE {
        LIST, ENTITY
    }

    /**
     * Filled only in onCreate, so getScreenWidth and getScreenHeight must not be called before
     * onCreate has run.
     */
    private DisplayMetrics dm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.setStaticContext(getApplicationContext());
        ExitApplication.getInstance().addActivity(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        logD("pushTrack => %s", getClass().getName());
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
    }

    /**
     * Only null yields def; any other object is turned into a string by concatenation, so 5
     * becomes "5" and an empty string stays empty.
     */
    public String str(Object obj, String def) {
        if (obj == null)
            return def;
        return obj + "";
    }

    /**
     * month is 1-based; every month except 2 indexes the table at month - 1, so April (4) reads
     * a[3] = 30. The table's February entry is never reached.
     */
    public int getDaysOfMonth(int year, int month) {
        if (month == 2) {
            // February gets 29 days in a leap year (divisible by 4, but a century only when
            // divisible by 400), otherwise 28.
            if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0)
                return 29;
            else {
                return 28;
            }
        } else {
            int[] a = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
            return a[month - 1];
        }
    }

    /**
     * Plain lexicographic comparison that is true when date1 sorts at or before date2, equal
     * included; it orders dates correctly only for zero-padded, year-first strings of equal
     * length.
     */
    public boolean judgeDate(String date1, String date2) {
        return date1.compareTo(date2) <= 0;
    }

    /**
     * A launcher that handles this broadcast adds an icon that starts clazz in a new task;
     * "duplicate" false asks it not to add a second icon with the same name.
     */
    public void addShortcut(String title, int icon,
                            Class<? extends BaseActivity> clazz) {
        Intent addShortcutIntent = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        Parcelable iconR = Intent.ShortcutIconResource.fromContext(this, icon);

        addShortcutIntent.putExtra("duplicate", false);

        Intent myIntent = new Intent(this, clazz);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconR);
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);

        sendBroadcast(addShortcutIntent);
    }

    /**
     * The launcher matches the shortcut to remove by its title plus an ACTION_MAIN intent for this
     * activity's own component.
     */
    public void delShortcut(String title) {
        // 移除快捷方式的Action
        Intent shortcut = new Intent(
                "com.android.launcher.action.UNINSTALL_SHORTCUT");
        // 快捷方式的标题
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        // 快捷方式的动作
        String appClass = this.getPackageName() + "." + this.getLocalClassName();
        ComponentName comp = new ComponentName(this.getPackageName(), appClass);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                new Intent(Intent.ACTION_MAIN).setComponent(comp));
        sendBroadcast(shortcut);
    }

    /**
     * Always uses notification id 1, so a later call replaces the earlier notification rather than
     * adding one; tapping it opens clazz.
     */
    @SuppressWarnings("deprecation")
    public void showNotification(Class<?> clazz, int icon) {
        // 获取通知系统管理类
        NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // 设置在通知栏显示图标,标题,展示时间
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, "我的通知栏标题", when);
        // 通知的标题和具体内容,同时设置通知的事件intent
        Context context = getApplicationContext();
        CharSequence contentTitle = "我的通知栏标展开标题";
        CharSequence contentText = "我的通知栏展开详细内容";
        Intent notificationIntent = new Intent(this, clazz);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText,
                contentIntent);
        // 发送该通知
        notificationManager.notify(1, notification);
    }

    /**
     * Converts by serializing obj to compact JSON and parsing it back with Nutz, for example
     * turning a parsed Map into a typed entity; a null type returns null.
     */
    public static <T> Object converTo(Class<T> clazz, Object obj, TO_TYPE type) {
        if (type == TO_TYPE.LIST) {
            return Json.fromJsonAsList(clazz,
                    Json.toJson(obj, JsonFormat.compact()));
        } else if (type == TO_TYPE.ENTITY) {
            return Json.fromJson(clazz, Json.toJson(obj, JsonFormat.compact()));
        } else {
            return null;
        }
    }

    /**
     * A null argument is ignored, so stored info can only be cleared through logOut.
     */
    protected void saveUserInfo(Object userInfo) {
        if (userInfo != null) {
            putValueToFile(_k_user_store_key, _k_user_store_key, userInfo);
        }
    }

    protected Object getUserInfo() {
        return getValueFromFile(_k_user_store_key, _k_user_store_key);
    }

    /**
     * Treats the stored user info as a map and returns the entry for key, cast unchecked to T;
     * clazz only drives type inference.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getUserInfo(String key, Class<T> clazz) {
        Map<String, T> userMap = (Map<String, T>) getValueFromFile(
                _k_user_store_key, _k_user_store_key);
        return userMap.get(key);
    }

    /**
     * Any non-null stored value counts as logged in; logOut stores null, so this then returns
     * false.
     */
    protected boolean isLogin() {
        Object ui = getUserInfo();
        return ui != null;
    }

    protected void logOut() {
        putValueToFile(_k_user_store_key, _k_user_store_key, null);
    }

    protected void push(Class<? extends BaseActivity> cl) {
        Intent intent = new Intent(getApplicationContext(), cl);
        startActivity(intent);
    }

    /**
     * The result comes back to onActivityResult tagged with reqCode.
     */
    protected void push(Class<? extends BaseActivity> cl, int reqCode) {
        Intent intent = new Intent(getApplicationContext(), cl);
        startActivityForResult(intent, reqCode);
    }

    /**
     * Wrapping the value in a one-entry map lets scalars, strings and lists all travel as one JSON
     * object under a single extra.
     */
    protected void push(Class<?> cl, Object bundle) {
        Bundle bun = new Bundle();
        bun.putString(BUNDLE_VALUE,
                Json.toJson(PathMap.one(BUNDLE_VALUE, bundle), JsonFormat.compact()));
        Intent intent = new Intent(getApplicationContext(), cl);
        startActivity(intent.putExtras(bun));
    }

    /**
     * Expects the activity to have been started with extras; returns null when the BUNDLE_VALUE
     * string is absent.
     */
    protected Object getBundleValue() {
        String jsonStr = getIntent().getExtras().getString(BUNDLE_VALUE);
        if (jsonStr == null)
            return null;
        Map<String, Object> bundleMap = Json.fromJsonAsMap(Object.class,
                jsonStr);
        return bundleMap.get(BUNDLE_VALUE);
    }

    @SuppressWarnings("unchecked")
    protected PathMap getBundleMap() {
        Object o = getBundleValue();
        // Any value that is not a map, null included, gives null.
        return PathMap.isMap(o) ? new PathMap((Map<String, Object>) o) : null;
    }

    protected String getBundleString() {
        Object o = getBundleValue();
        return o == null ? null : o.toString();
    }

    protected int getBundleInt() {
        Object o = getBundleValue();
        // A missing value gives 0; otherwise the value's string form must parse as an int.
        return o == null ? 0 : Integer.parseInt(o.toString());
    }

    public int getScreenWidth() {
        return dm.widthPixels;
    }

    public int getScreenHeight() {
        return dm.heightPixels;
    }
}
