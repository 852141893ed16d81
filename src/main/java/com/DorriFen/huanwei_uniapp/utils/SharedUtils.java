/*
 * Keeps the first-run flag in the private "app_config" preferences; isFirstIn defaults to true
 * until setFirstIn writes a value, so a fresh install reads true.
 */
package com.DorriFen.huanwei_uniapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储工具
 */
public class SharedUtils {
    private static final String FILE_NAME = "app_config";
    private static final String KEY_FIRST_IN = "isFirstIn";

    //是否第一次进入(未设置过为true)
    public static boolean isFirstIn(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getBoolean(KEY_FIRST_IN, true);
    }

    public static void setFirstIn(Context context, boolean isFirstIn) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_FIRST_IN, isFirstIn);
        // apply saves asynchronously, but the new value is readable at once within the same
        // process.
        editor.apply();
    }
}
