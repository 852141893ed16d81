/*
 * Base Activity gathering shared UI helpers: alert and confirm dialogs whose buttons dismiss and
 * then call back, toasts, progress dialogs tracked by caller-chosen integer ids, a JSON map saved
 * per file through AppFile, logging, and a per-install device id. All progress dialogs live in one
 * SparseArray. startLoading or startSubmit add an entry, stopLoadAndHide removes one, and closeAll
 * dismisses and clears them all. closeAll runs from onPause, onStop and onDestroy, so open
 * progress dialogs are closed whenever the activity pauses. The device id is cached in a static
 * field shared by every subclass instance.
 */
package com.bririvo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.bririvo.activity.intf.ProcessBarIntf;
import com.bririvo.kits.http.HttpError;
import com.bririvo.ui.iface.DialogCallBack;
import com.bririvo.util.AppFile;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.nutz.json.Json;
import org.nutz.json.JsonFormat;

/**
 * @说明 : UI层 基础类，提供常用操作 1、数据的缓存读取 2、共用方法 3、......
 */
public class UtilsActivity extends Activity implements ProcessBarIntf {

    /**
     * SharedPreferences file and key under which deviceUDID keeps its generated id, so the same id
     * comes back after the process restarts.
     */
    private static final String PREFS_FILE = "_golbal_udid_file_";
    private static final String PREFS_DEVICE_ID = "_golbal_udid_file_key";
    /**
     * 年-月-日 时:分
     */
    public static final SimpleDateFormat Y_M_D_H_M = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");
    /**
     * 年-月-日
     */
    public static final SimpleDateFormat Y_M_D = new SimpleDateFormat(
            "yyyy-MM-dd");
    /**
     * 年-月-日 时:分:秒
     */
    public static final SimpleDateFormat Y_M_D_H_M_S = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * 对话框 可以自动回收
     */
    private SparseArray<ProgressDialog> dialogeManager = new SparseArray<ProgressDialog>();

    /**
     * "1、一般提示消息；显示后，点确认后，返回操作。 2、不带回调;"
     * 
     * @param title
     * @param message
     * @return void
     */
    public void showMsgDialog(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        // Not cancelable, so back presses and outside taps do not close it; only the 确定 button
        // dismisses it.
        alert.setCancelable(false);
        alert.setPositiveButton("确定",
                new AlertDialog.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                            int arg1) {
                        dialog.dismiss();
                    }
                });
        alert.create().show();
    }

    /**
     * "消息提示"
     * 
     * @param title
     * @param message
     * @return void
     */
    public void showMsgDialog(String title, String message, final DialogCallBack.AlertMessage callback) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setPositiveButton("确定", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
                // The dialog is dismissed first and the callback runs after; the callback is not
                // checked for null and is only dereferenced on click.
                callback.okButtonClicked();
            }
        });
        alert.create().show();
    }

    /**
     * Holds the latest callback passed to showConfirmDialog; the dialog's buttons call the
     * parameter itself, not this field.
     */
    DialogCallBack.Confirm confirmCallBack;

    DialogCallBack.Promot promotCallBack;

    /**
     * 带对话框
     * 
     * @param title
     * @param message
     * @param _callback
     */
    public void showConfirmDialog(String title, String message, final DialogCallBack.Confirm _callback) {
        confirmCallBack = _callback;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int arg1) {
                        dialog.dismiss();
                        // 确定 reports true and 取消 below reports false, each after dismissing.
                        _callback.buttonClick(true);
                    }
                });
        alert.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int arg1) {
                        dialog.dismiss();
                        _callback.buttonClick(false);
                    }
                });
        alert.create().show();
    }

    @Deprecated
    public void showMessage(Object message) {
        // Passes the message through unchanged, so the same type rules as showToastMessage apply.
        showToastMessage(message);
    }

    public void showToastMessage(Object message) {
        // Only a String or an HttpError is shown; any other type, including null, shows nothing.
        // String is final, so an object can match only one of the two checks.
        if (message instanceof String) {
            Toast.makeText(this, message.toString(), Toast.LENGTH_SHORT).show();
        }
        if (message instanceof HttpError) {
            HttpError httpError = (HttpError) message;
            // An HttpError whose message is null produces no toast.
            if (httpError.getMessage() != null) {
                Toast.makeText(this, httpError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 临时存储map 回写到硬盘
     * 
     * @param file
     * @param key
     * @param value
     * @return void
     */
    protected void putValueToFile(final String file, final String key, final Object value) {
        // Read-modify-write of the whole file: the stored JSON is parsed to a map, one key is
        // changed, and the full map is written back compactly. Example: with the file holding
        // {"a":1}, putValueToFile(f, "b", 2) saves {"a":1,"b":2}, then putValueToFile(f, "a",
        // null) saves {"b":2}.
        Object cache = Json.fromJsonAsMap(Object.class, AppFile.read(file));
        Map<String, Object> map = null;
        // A null parse result starts an empty map, so the first write creates the file's content.
        if (cache == null) {
            map = new HashMap<String, Object>();
        } else {
            map = (Map<String, Object>) cache;
        }
        // A null value deletes the key instead of storing a JSON null.
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
        AppFile.save(file, Json.toJson(map, JsonFormat.compact()));
    }

    /**
     * 从硬盘缓存的map中读取值
     * 
     * @param file
     * @param key
     * @return 值，不存在时为null
     */
    protected Object getValueFromFile(final String file, final String key) {
        // Each call reads and parses the file again; no copy is kept in memory between calls.
        Object cache = Json.fromJsonAsMap(Object.class, AppFile.read(file));
        // Null comes back both when nothing was parsed and when the key is absent.
        if (cache != null) {
            Map<?, ?> map = (Map<?, ?>) cache;
            return map.get(key);
        }
        return null;
    }

    /**
     * 不能在init 必须在onstart或button后
     * 
     * @param id
     * @return void
     */
    public void startLoading(int id) {
        // Its own note says to call this from onStart or a button handler, not during creation.
        // append stores the dialog under id; reusing an id still present replaces the entry, so
        // stopLoadAndHide(id) then reaches only the newest dialog.
        dialogeManager.append(id, ProgressDialog.show(this, "", "正在获取，请稍后!"));
    }

    @Override
    public void stopLoadAndHide(int id) {
        // An unknown or already stopped id finds nothing and is ignored. Removing the entry keeps
        // closeAll from dismissing the same dialog again.
        ProgressDialog dialog = dialogeManager.get(id);
        if (dialog != null) {
            dialog.dismiss();
            dialogeManager.remove(id);
        }
    }

    /**
     * 显示处理中的进度框
     * 
     * @param id
     * @return void
     */
    public void startSubmit(final int id) {
        // Tracked the same way as startLoading, only the message differs; close it with
        // stopLoadAndHide using the same id.
        dialogeManager.append(id, ProgressDialog.show(this, "", "正在处理，请稍后!"));

    }

    protected String appVersion() {
        try {
            // Flags 0 requests no extra package data; any exception is printed and an empty string
            // is returned.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onDestroy() {
        // Each of the three lifecycle callbacks clears the dialogs before calling super; once the
        // array is empty, a later closeAll loops zero times.
        closeAll();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        closeAll();
        super.onStop();
    }

    @Override
    protected void onPause() {
        closeAll();
        super.onPause();
    }

    public void closeAll() {
        try {
            // Dismisses every tracked dialog, then empties the array. If a dismiss throws, the
            // catch skips clear(), so the entries stay for a later call.
            for (int i = 0; i < dialogeManager.size(); i++) {
                dialogeManager.valueAt(i).dismiss();
            }
            dialogeManager.clear();
        } catch (Exception e) {
            System.out.println("隐藏进度条失败:" + e.getMessage());
        }
    }

    /**
     * String.format uses the default locale; a pattern whose placeholders don't match objs throws
     * before anything is logged. The three methods below work the same way with their own level
     * and tag.
     */
    protected void logV(String pattern, Object... objs) {
        Log.v("Vega V:", String.format(pattern, objs));
    }

    protected void logE(String pattern, Object... objs) {
        Log.e("Vega E:", String.format(pattern, objs));
    }

    protected void logD(String pattern, Object... objs) {
        Log.d("Vega D:", String.format(pattern, objs));
    }

    protected void logI(String pattern, Object... objs) {
        Log.i("Vega I:", String.format(pattern, objs));
    }

    /**
     * 获取Object 字符串
     * 
     * @param value
     * @return
     */
    protected String toStringkillNull(Object value) {
        // Null becomes an empty string; any other value gives its toString().
        return toString(value, "");
    }

    protected String toString(Object value, String dft) {
        return value != null ? value.toString() : dft;
    }

    /**
     * Static, so the id is computed once per process and shared by every activity that extends
     * this class.
     */
    private static String uuid;

    protected String deviceUDID() {
        // Double-checked: the outer test skips the lock once the id is set, and the inner test
        // under the class lock keeps two threads from both generating and saving different ids.
        if (uuid == null) {
            synchronized (UtilsActivity.class) {
                if (uuid == null) {
                    // A stored id wins, so the id stays the same across launches whatever the
                    // device sources would return now.
                    SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    String id = prefs.getString(PREFS_DEVICE_ID, null);
                    if (id != null) {
                        uuid = id;
                    }
                    else {
                        String android_id = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
                        try {
                            // When ANDROID_ID is null or equals this literal it is not used, and
                            // the telephony device id is tried instead. Equal inputs always give
                            // the same name-based UUID.
                            if (android_id != null && !"9774d56d682e549c".equals(android_id)) {
                                uuid = UUID.nameUUIDFromBytes(android_id.getBytes("utf8")).toString();
                            }
                            else {
                                final String deviceId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                                // Without a telephony id a random UUID is used, which stays the
                                // same only because of the preference save below.
                                uuid = (deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID()).toString();
                            }
                        }
                        catch (UnsupportedEncodingException e) {
                            uuid = "1234567890";
                        }
                        // commit() writes synchronously, so the id is on disk before it is
                        // returned.
                        prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
                    }
                }
            }
        }
        return uuid;
    }

}
