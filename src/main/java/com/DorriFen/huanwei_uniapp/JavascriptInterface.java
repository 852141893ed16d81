/*
 * Exposes native features to the page's JavaScript. MainActivity registers an instance under the
 * name AndroidNative, and only the @JavascriptInterface methods can be called from script.
 * startLocation creates one CurrentLocationInfo and starts it, getCurrentLocationInfo reads its
 * last fix as JSON, and stopLocation stops it and drops it so the next start builds a new one. The
 * other methods launch native screens: the scanner with request code 1000, AMap navigation, and
 * the Matisse photo picker with REQUEST_CODE_CHOOSE_PHOTO_ALBUM. Their results return through
 * MainActivity.onActivityResult.
 */
package com.DorriFen.huanwei_uniapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_UIKit.MapUtil.MapUtil;
import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.xys.libzxing.zxing.activity.CaptureActivity;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.HashMap;
import java.util.Map;

public class JavascriptInterface {

    /**
     * Public so that MainActivity.onActivityResult can match the picker result. It has to stay
     * different from the scanner's code 1000.
     */
    public static final int REQUEST_CODE_CHOOSE_PHOTO_ALBUM = 1;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE_AND_CAMERA = 6;
    private WebView mWebView;
    private Context mContext;
    private Activity mActivity;
    private Handler handler = new Handler();
    public JavascriptInterface(Context context, Activity activity, WebView webView) {
        mContext = context;
        mActivity = activity;
        mWebView = webView;
    }

    public boolean isMainThread() {
        Thread th = Thread.currentThread();//当前线程

        if (Looper.getMainLooper().getThread() == th) {
            return true;
        } else {
            return false;
        }
    }
//=====================================定位相关接口=========================================

    private CurrentLocationInfo currentLocationInfo = null;

     /**
      * While an instance exists, later calls return without touching it.
      */
     @android.webkit.JavascriptInterface
    public  void startLocation()
     {
         if(currentLocationInfo == null)
         {
             currentLocationInfo = new CurrentLocationInfo(mContext,mActivity);
             currentLocationInfo.refreshLocation();
         }
     }

    @android.webkit.JavascriptInterface
    public  void stopLocation()
    {
        if(currentLocationInfo == null)
        {
            return ;
        }

        // The instance is dropped only when the helper reports it as started. Otherwise it is
        // kept, and startLocation keeps returning early.
        if(currentLocationInfo.isStarted(mContext))
        {
            currentLocationInfo.stopLocation(mContext);
           currentLocationInfo = null;
        }
    }

    //获取当前位置信息
    @android.webkit.JavascriptInterface
    public String getCurrentLocationInfo()
    {
        Response result = new Response();
        // A plain map that fastjson serializes to an object with latitude, longitude and address
        // keys, for example {"latitude":31.23,"longitude":121.47,"address":"..."}.
        Map cityInfo = new HashMap();

        AMapLocation currentMapLocation = null;

        if(currentLocationInfo != null)
        {
            currentMapLocation = currentLocationInfo.getCurrentMapLocation();
        }

        if(currentMapLocation == null)
        {
            // Before startLocation, or before the first successful fix, the page receives null
            // instead of JSON.
            return null;
        }

        cityInfo.put("latitude",currentMapLocation.getLatitude());
        cityInfo.put("longitude",currentMapLocation.getLongitude());
        cityInfo.put("address",currentMapLocation.getAddress());

        return JSON.toJSONString(cityInfo);
    }

    @android.webkit.JavascriptInterface
    public void getCurrentLocationRealtimeInfo()
    {
    }
//=====================================定位相关接口=========================================



//=====================================扫描调用接口=================================================
    //打开扫描
    @android.webkit.JavascriptInterface
    public void openScanCode()
    {
        // Any exception is printed and swallowed, so the page gets no error signal.
        try {
            //判断是否已拥有此权限
            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Only storage is checked. When it is missing, storage and camera are both requested
            // and the scanner is not opened, so the page must call again after the user grants
            // them.
            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                //没有此权限，申请权限，第二个参数可输出多个权限
                ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_STORAGE_AND_CAMERA);
            } else {
                Intent openCameraIntent = new Intent(mActivity, CaptureActivity.class);
                // Code 1000 is matched in MainActivity.onActivityResult, which reads the "result"
                // extra and passes it to openScanCodeCallback.
                mActivity.startActivityForResult(openCameraIntent,1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return;
    }
//=====================================扫描调用接口=================================================

//=====================================打开导航=============================================
    //打开导航
    @android.webkit.JavascriptInterface
    public void openNavigation(double Longitude,double Latitude,String address)
    {
        //跳转高德地图
        if(MapUtil.isGdMapInstalled())
        {
            // The helper takes latitude before longitude, the reverse of this method's parameter
            // order.
            MapUtil.openGaoDeNavi(mActivity, 0, 0, null , Latitude , Longitude, address);
        }
        else
        {
            Toast.makeText(mActivity,"尚未安装高德地图",Toast.LENGTH_SHORT).show();
        }
    }
//=====================================打开导航=============================================


//=====================================常规打开图库=================================================
    //打开图库
    @android.webkit.JavascriptInterface
    public void openPictureLibraries(int maxCount)
    {
        initMatisse(maxCount);
    }
//=====================================常规打开图库=================================================

     @android.webkit.JavascriptInterface
    public void startUploadLocationAndBle(int pos)
     {
         System.out.println("主接口进入:startUploadLocationAndBle");
    }

    private void initMatisse(int maxCount) {
        //最大选图数量
        int maxSelectable = 9;
        // A count of zero or less lifts the limit: 3 gives 3, and 0 gives Integer.MAX_VALUE. The
        // initial 9 is always overwritten.
        if (maxCount <=0)
            maxSelectable = Integer.MAX_VALUE;
        else
            maxSelectable = maxCount;

        Matisse.from(mActivity)
                .choose(MimeType.ofImage())
                .capture(true)//使用相机
                .captureStrategy(
                        new CaptureStrategy(true, "com.DorriFen.huanwei_uniapp"))
                .countable(true)
                .maxSelectable(maxSelectable)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                //缩略图倍率
                .thumbnailScale(0.85f)
                //自定义的图片加载(Glide)引擎
                .imageEngine(new GlideEngine())
                .forResult(REQUEST_CODE_CHOOSE_PHOTO_ALBUM);
    }
}
