/*
 * Reads the app's manifest meta-data into a static Metas and exposes it through static getters.
 * Every getter first calls init, whose config returns at once when appMetas is already set, so the
 * package manager is queried only until a load has stored a value. A failed load stores an empty
 * Metas, so later getters return null strings and false instead of throwing.
 */
package com.bririvo.kits;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bririvo.AppConfig;

/**
 * 静态配置类
 */
public class Apps {

    /**
     * Shared cache set by config; once non-null, config does not reload it, even when it came from
     * a failed read.
     */
    public static Metas appMetas;

    private Apps() {
    }

    public static Apps init() {
        Apps apps = new Apps();
        apps.config();
        return apps;
    }

    public static String imageUrl() {
        init();
        return appMetas.getImageUrl();
    }

    public static String imageUrl(String fileUri) {
        init();
        // A null or empty fileUri gives "" rather than the bare base; otherwise the two are joined
        // with no separator added, so base "B/" and "a.png" give "B/a.png".
        if (fileUri != null && !fileUri.equals("")) {
            return appMetas.getImageUrl() + fileUri;
        }
        return "";
    }

    public static String apiUrl() {
        init();
        return appMetas.getApiUrl();
    }

    public static String appKey() {
        init();
        return appMetas.getAppKey();
    }

    public static String sucStatus() {
        init();
        return appMetas.getSuccStatusCode();
    }

    public static boolean isDebug() {
        init();
        return appMetas.isDebugModel();
    }

    public static String updateUrl() {
        init();
        return appMetas.getUpdateUrl();
    }


    public void config() {
        if (appMetas != null) {
            return;
        }
        try {
            ApplicationInfo info = AppConfig.getStaticContext().getPackageManager().getApplicationInfo(
                    AppConfig.getStaticContext().getPackageName(), PackageManager.GET_META_DATA);
            Metas metas = new Metas();
            metas.setApiUrl(info.metaData.getString("apiUrl"));
            metas.setAppKey(info.metaData.getString("appKey"));
            metas.setImageUrl(info.metaData.getString("imageUrl"));
            metas.setDebugModel(info.metaData.getBoolean("debugModel", false));
            metas.setUpdateUrl(info.metaData.getString("updateUrl"));
            metas.setNetCfgClass(info.metaData.getString("netCfgClass"));
            appMetas = metas;
        } catch (Exception e) {
            appMetas = new Metas();
            Log.d("配置错误：", "请在Application节点下配置如下信息,appKey,imageUrl,apiUrl,debugModel,updateUrl,netCfgClass");
        }
    }
}
