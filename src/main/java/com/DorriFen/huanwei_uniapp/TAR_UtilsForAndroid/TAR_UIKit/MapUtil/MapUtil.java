/*
 * Checks whether the AMap app is installed and opens its driving route planner through an amapuri
 * deep link. The install check uses the running main activity from GlobalData and reports false
 * when none is set.
 */
package com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_UIKit.MapUtil;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.DorriFen.huanwei_uniapp.utils.GlobalData;

public class MapUtil {
    //高德地图包名
    public static final String PN_GAODE_MAP = "com.autonavi.minimap";

    /**
     * 是否安装了高德地图（用运行中的MainActivity查询）
     */
    public static boolean isGdMapInstalled() {
        Context context = GlobalData.mMainActivity;
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(PN_GAODE_MAP, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 打开高德地图路线规划（驾车）。起点经纬度都为0时以当前位置为起点；坐标为高德坐标（GCJ-02）。
     */
    public static void openGaoDeNavi(Context context, double sLat, double sLon, String sName, double dLat, double dLon, String dName) {
        StringBuilder uri = new StringBuilder("amapuri://route/plan/?sourceApplication=")
                .append(Uri.encode(context.getPackageName()));
        // A start of exactly (0, 0) means no start point, so slat, slon and sname are left out;
        // for example (0, 0) to (39.9, 116.4) yields
        // "...&dlat=39.9&dlon=116.4&dname=...&dev=0&t=0". A start with only one zero coordinate is
        // still sent.
        if (sLat != 0 || sLon != 0) {
            uri.append("&slat=").append(sLat).append("&slon=").append(sLon)
                    .append("&sname=").append(Uri.encode(sName == null ? "" : sName));
        }
        uri.append("&dlat=").append(dLat).append("&dlon=").append(dLon)
                .append("&dname=").append(Uri.encode(dName == null ? "" : dName))
                .append("&dev=0&t=0");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // With the package pinned, startActivity throws ActivityNotFoundException when AMap is
        // missing, so callers check isGdMapInstalled first.
        intent.setPackage(PN_GAODE_MAP);
        context.startActivity(intent);
    }
}
