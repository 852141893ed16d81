/*
 * Gates location use on two conditions checked in order: the fine-location permission, then the
 * GPS provider. Only the first missing one is requested, on the UI thread, and the caller gets
 * false; it has to check again later, when the permission result or the settings result with code
 * 1315 comes back.
 */
package com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_Foundation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class TAR_SystemPermissionsManger {
    //定位权限请求码
    public static final int REQUEST_CODE_LOCATION_PERMISSION = 1314;
    //定位设置页返回码（MainActivity.onActivityResult 处理）
    public static final int REQUEST_CODE_LOCATION_SETTINGS = 1315;

    /**
     * 定位权限已授予且GPS已打开时返回 true；否则请求所缺的一项（定位权限，或打开定位设置页）并返回 false。
     * 也会在子线程中调用，所以请求在UI线程中发起。
     */
    public static boolean showCheckPermissions(final Activity activity) {
        // The permission is checked first, so the settings page is never opened while the
        // permission is still missing.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION_PERMISSION);
                }
            });
            return false;
        }
        // Only the GPS provider counts here; network location being on does not make this return
        // true.
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_LOCATION_SETTINGS);
                }
            });
            return false;
        }
        return true;
    }
}
