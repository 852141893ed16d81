/*
 * Static readers for this app's package name, version name, version code and label; the version
 * lookups fall back to an empty string or 0 when the package info cannot be read.
 */
package com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.AppPackageManager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class TAR_AppPackageManager {

    //包名
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    //版本名，取不到时为空串
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    //版本号，取不到时为0
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    //应用名称
    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for the basic PackageInfo only; a NameNotFoundException is logged and
            // turned into null, which the two version getters map to their defaults.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
