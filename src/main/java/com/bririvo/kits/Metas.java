/*
 * Holds the manifest settings and, when netCfgClass names a NetWorkCfg class, lets an instance of
 * that class supply the API URL, image URL and success status instead. The instance is created
 * reflectively on first use and cached in netWorkCfg; app key, update URL and debug flag come only
 * from the stored fields.
 */
package com.bririvo.kits;

import com.bririvo.net.NetWorkCfg;

/**
 * MenTA类
 */
public class Metas {

    private String apiUrl;

    private String updateUrl;

    private String imageUrl;

    private String appKey;

    private String netCfgClass;

    private NetWorkCfg netWorkCfg;

    /**
     * 设置是否是调试状态
     */
    private boolean debugModel = false;

    public void setNetCfgClass(String className) {
        this.netCfgClass = className;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public boolean isDebugModel() {
        return debugModel;
    }

    public void setDebugModel(boolean debugModel) {
        this.debugModel = debugModel;
    }

    /**
     * Returns the cached config object or tries to create it with the no-argument constructor. A
     * loaded class that is not a NetWorkCfg clears netCfgClass, so later calls return null at
     * once; a load or construction exception leaves it set, so each later call tries again.
     */
    public NetWorkCfg netCfgClass() {
        if (netCfgClass == null)
            return null;
        if (netWorkCfg != null){
            return netWorkCfg;
        }
        try {
            Object object = Class.forName(netCfgClass).newInstance();
            if ( object instanceof NetWorkCfg ){
                netWorkCfg = (NetWorkCfg) object;
            }else {
                netCfgClass = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return netWorkCfg;
    }

    public String getApiUrl() {
        // When a config object exists, its baseUrl wins over the manifest value, even if it
        // returns null.
        if (netCfgClass() != null) {
            return netCfgClass().baseUrl();
        }
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getImageUrl() {
        if (netCfgClass() != null) {
            return netCfgClass().imageUrl();
        }
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Only a non-empty status from the config object is used; otherwise the result is "200".
     */
    public String getSuccStatusCode() {

        if (netCfgClass() != null) {
            String status = netCfgClass().sucStatus();
            if (status != null && status.length() > 0) {
                return status;
            }
        }
        return "200";
    }
}
