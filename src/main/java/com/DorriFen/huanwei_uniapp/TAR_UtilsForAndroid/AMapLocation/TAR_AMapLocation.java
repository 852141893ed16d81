/*
 * Lazily creates one AMap location client per process and passes each fix to whichever listener
 * was set last. getInstance keeps a single instance bound to the application context.
 * startLocation builds and configures the client on its first call and starts it on every call;
 * stopLocation stops it but keeps it for reuse, and isStarted reports false until a client exists.
 * The client's own listener is a fixed forwarder that reads mLocationListener at each fix, so
 * setLocationListener may be called before or after starting and switches the target without
 * touching the client.
 */
package com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.AMapLocation;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * 高德定位的共享封装：一个应用一个定位客户端，仅用GPS（Device_Sensors）连续定位，
 * 每次定位结果交给最近一次设置的监听器。
 */
public class TAR_AMapLocation {
    //连续定位的间隔（毫秒），小于实时位置回调的10秒周期
    private static final long LOCATION_INTERVAL = 2000;

    private static TAR_AMapLocation instance;

    private final Context mContext;
    private AMapLocationClient mLocationClient;
    private AMapLocationListener mLocationListener;

    private TAR_AMapLocation(Context context) {
        mContext = context;
    }

    public static synchronized TAR_AMapLocation getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null) {
            instance = new TAR_AMapLocation(appContext);
        }
        return instance;
    }

    public void setLocationListener(AMapLocationListener listener) {
        mLocationListener = listener;
    }

    //启动定位，客户端在第一次启动时创建
    public synchronized void startLocation(Context context) {
        if (mLocationClient == null) {
            //隐私合规：创建客户端前先告知已展示并同意隐私政策
            AMapLocationClient.updatePrivacyShow(mContext, true, true);
            AMapLocationClient.updatePrivacyAgree(mContext, true);
            // If construction throws, the method returns with mLocationClient still null, so the
            // next call runs the whole setup again.
            try {
                mLocationClient = new AMapLocationClient(mContext);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
            option.setOnceLocation(false);
            option.setInterval(LOCATION_INTERVAL);
            mLocationClient.setLocationOption(option);
            mLocationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    // Read into a local once, so a setLocationListener(null) from another thread
                    // between the check and the call cannot cause a NullPointerException.
                    AMapLocationListener listener = mLocationListener;
                    if (listener != null) {
                        listener.onLocationChanged(aMapLocation);
                    }
                }
            });
        }
        mLocationClient.startLocation();
    }

    public synchronized void stopLocation(Context context) {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
        }
    }

    public synchronized boolean isStarted() {
        return mLocationClient != null && mLocationClient.isStarted();
    }
}
