/*
 * Tracks the device position for one caller through the shared AMap location helper.
 * refreshLocation checks permissions and, if they are granted, registers a listener on the helper
 * singleton and starts it. Each successful fix is stored in currentMapLocation, currentLocation
 * and currentLatLng, then handed to the optional CurrentLocationInfoListener. stopLocation and
 * isStarted reach the same singleton through mContext, so their Context parameters go unused.
 */
package com.DorriFen.huanwei_uniapp;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.AMapLocation.TAR_AMapLocation;
import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_Foundation.TAR_SystemPermissionsManger;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;

public class CurrentLocationInfo {

    String currentLocation = "";
    /**
     * Stays at (0,0) until the first successful fix replaces it.
     */
    LatLng currentLatLng = new LatLng(0,0);
    /**
     * Holds the last successful fix, written from the location callback. It is null until one
     * arrives and stays unchanged when later fixes report errors.
     */
    public AMapLocation currentMapLocation ;

    public AMapLocation getCurrentMapLocation() {
        return this.currentMapLocation;
    }

    private Context mContext;
    private Activity mActivity;
    /**
     * The context reaches the location helper and shows toasts, and the activity is needed for the
     * permission check.
     */
    public  CurrentLocationInfo(Context ctx, Activity actyt)
    {
        mContext = ctx;
        mActivity = actyt;
    }

    public  void refreshLocation(){

        // When the check fails, nothing is registered or started, so the caller must call again
        // once permission is granted.
        if(TAR_SystemPermissionsManger.showCheckPermissions(this.mActivity))
        {

            initReportLocation();
        }
        else
        {
            Toast.makeText(mContext,"请允许定位！",Toast.LENGTH_LONG).show();
        }

    }

    protected void initReportLocation() {
        //启动定位
        TAR_AMapLocation amapLocationTool = TAR_AMapLocation.getInstance(mContext);

        amapLocationTool.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null) {
                    // AMap reports success as error code 0. Any other code is only logged, and the
                    // previous fix stays current.
                    if (aMapLocation.getErrorCode() == 0) {
                        //定位成功回调信息，设置相关消息
                        aMapLocation.getLocationType();//获取当前定位结果来源，如网络定位结果，详见定位类型表
                        double latitude = aMapLocation.getLatitude();//获取纬度
                        double longitude = aMapLocation.getLongitude();//获取经度
                        String location = aMapLocation.getAddress();
                        aMapLocation.getAccuracy();//获取精度信息

                        CurrentLocationInfo.this.currentMapLocation = aMapLocation;
                        // Coordinates go through as decimal strings, and setLocation parses them
                        // back. Java's double-to-string conversion round-trips exactly, so 31.2304
                        // comes back as 31.2304.
                        CurrentLocationInfo.this.setLocation(aMapLocation,String.valueOf(latitude),String.valueOf(longitude),location);

                    } else {
                        Log.e("AmapError", "location Error, ErrCode:"
                                + aMapLocation.getErrorCode() + ", errInfo:"
                                + aMapLocation.getErrorInfo());
                    }
                }
            }
        });
        amapLocationTool.startLocation(mContext);
    }

    public void stopLocation(Context context){
        // Uses the stored mContext rather than the argument.
        TAR_AMapLocation amapLocationTool = TAR_AMapLocation.getInstance(mContext);
        amapLocationTool.stopLocation(mContext);
    }

    public boolean isStarted(Context context) {
        TAR_AMapLocation amapLocationTool = TAR_AMapLocation.getInstance(mContext);
        return  amapLocationTool.isStarted();
    }

    public boolean isMainThread() {
        Thread th = Thread.currentThread();//当前线程

        if (Looper.getMainLooper().getThread() == th) {

            return true;
        } else {
            return false;
        }
    }

    //接口-位置回调
    interface CurrentLocationInfoListener{
        void getAMapLocation(AMapLocation aMapLocation);
    };
    /**
     * Null by default, so fixes are stored but not forwarded until setLocationListener is called.
     */
    private CurrentLocationInfoListener locationListener = null;
    private void setLocation(AMapLocation aMapLocation, String latitude,String longitude,String location) {
        currentLocation = location;
        currentLatLng = new LatLng(Double.valueOf(latitude).doubleValue(),Double.valueOf(longitude).doubleValue());

        if(locationListener != null)
        {
            locationListener.getAMapLocation(aMapLocation);
        }
    }


    /**
     * Replaces any earlier listener. Passing null stops forwarding, while fixes are still stored.
     */
    public void setLocationListener(CurrentLocationInfoListener listener)
    {
        this.locationListener = listener;
    }
}
