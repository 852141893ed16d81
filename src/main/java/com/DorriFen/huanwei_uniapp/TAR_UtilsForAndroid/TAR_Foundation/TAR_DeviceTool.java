/*
 * Returns a per-device identifier: the system ANDROID_ID when there is one, otherwise a random
 * UUID generated once and kept in private preferences, so later calls return the same value.
 */
package com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_Foundation;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class TAR_DeviceTool {
    private static final String PREFS_NAME = "TAR_DeviceTool";
    private static final String KEY_DEVICE_ID = "deviceOnlyId";

    /**
     * 设备唯一标识：ANDROID_ID；取不到时用首次生成并保存在SharedPreferences中的UUID。
     */
    public static String getDeviceOnlyId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TAR_StringTool.isEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The null default means the first call finds nothing and generates the UUID; apply writes
        // to disk asynchronously, but the value is readable in memory at once.
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (TAR_StringTool.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
