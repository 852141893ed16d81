/*
 * Exposes native functions to page script in a WebView. Each bridge method receives a JSON string
 * holding callbackMethodName and data. It stores the callback name and any settings in static
 * JavascriptHeader fields, then performs the native action: location, scanning, navigation, media
 * picking, push registration, browser launch, or Bluetooth and upload settings. Many methods then
 * reply by posting a javascript: call to the page function onto a Handler. Bridge calls arrive on
 * a background thread, while WebView evaluation must happen on the UI thread. Location tracking
 * lives in one static CurrentLocationInfo shared by all instances, created lazily and cleared by
 * stopLocation.
 */
package com.DorriFen.huanwei_uniapp.Business;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.DorriFen.huanwei_uniapp.CurrentLocationInfo;
import com.DorriFen.huanwei_uniapp.JPush.JPush;
import com.DorriFen.huanwei_uniapp.JavascriptResponse;
import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.AppPackageManager.TAR_AppPackageManager;
import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_Foundation.TAR_DeviceTool;
import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_Foundation.TAR_StringTool;
import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_Foundation.TAR_SystemPermissionsManger;
import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_UIKit.MapUtil.MapUtil;
import com.DorriFen.huanwei_uniapp.Tasks.BlueHelper;
import com.DorriFen.huanwei_uniapp.utils.GlobalData;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.xys.libzxing.zxing.activity.CaptureActivity;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 供H5调用的原生接口
 */
public class JavascriptInterface {

    private static final String TAG = "JavascriptInterface";
    private Context mContext;
    private Activity mActivity;

    /**
     * Package-private rather than private so the EvaluateJsRunnable classes in this package can
     * reach it. Replies are evaluated on this WebView, except in setUploadLocationAndBle, which
     * uses GlobalData.mWebView.
     */
    WebView mWebView;
    /**
     * Request code passed to requestPermissions by openScanCode when storage permission is
     * missing. The activity's permission result arrives with this code and with results for both
     * storage and camera.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE_AND_CAMERA = 6;
    /**
     * 拍照
     */
    public static final int REQUEST_CODE_CHOOSE_PHOTO_ALBUM = 1;//拍照返回码

    /**
     * Static, so one tracker is shared by every instance of this class. It stays null until a
     * location or upload method first creates it, and stopLocation sets it back to null.
     */
    private static CurrentLocationInfo currentLocationInfo = null;

    /**
     * Returns the shared tracker without creating it. Callers therefore get null before any
     * location or upload method has run, or after stopLocation has discarded a running tracker.
     */
    public static CurrentLocationInfo getCurrentLocationInfo() {
        return currentLocationInfo;
    }

    /**
     * Stores the context, activity and WebView used by all bridge methods. Scanner and picker
     * results are delivered to this activity, under request code 1000 for the scanner and 1 for
     * the pickers.
     */
    public JavascriptInterface(Context context, Activity activity, WebView webView) {
        this.mContext = context;
        this.mActivity = activity;
        this.mWebView = webView;
    }

    /**
     * 判断是否是主线程
     */
    public boolean isMainThread() {
        // Compares the current thread with the thread owning the main looper. Inside a bridge
        // method this is false, because those calls arrive on a WebView background thread.
        Thread currentThread = Thread.currentThread();
        return Looper.getMainLooper().getThread() == currentThread;
    }

    /**
     * 启动GPS定位
     * 传值：
     * callbackMethodName：H5端预先定义的回调函数名
     * <p>
     * 回值：
     * 参数为空时提示并返回
     */
    @android.webkit.JavascriptInterface
    public void startLocation(String data) {

        // An argument that TAR_StringTool.isEmpty rejects only produces a toast and returns. No
        // callback is posted, so the page gets no reply in that case.
        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "startLocation(参数不能为空)", Toast.LENGTH_SHORT).show();
            return;
        }

        //定位是异步调用的，获取当前的位置信息，需要等待一段时间。
        if (currentLocationInfo == null) {
            // Creates and starts the shared tracker on first use. An existing tracker is refreshed
            // only when isStarted reports it stopped, so repeated calls leave a running one alone.
            currentLocationInfo = new CurrentLocationInfo(mContext, mActivity);
            currentLocationInfo.refreshLocation();
        } else if (!currentLocationInfo.isStarted(mContext)) {
            currentLocationInfo.refreshLocation();
        }

        JSONObject json = JSON.parseObject(data);
        // The callback name goes into a static JavascriptHeader field, so a later call of the same
        // method replaces the name used for replies.
        JavascriptHeader.Macro_startLocationCallback = json.getString("callbackMethodName");
        JSONObject params = json.getJSONObject("data");

        if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_startLocationCallback)) {
            // Tracking has already been started above, so a missing callback name still leaves
            // location running; the page only loses the confirmation.
            Toast.makeText(mContext, "回调方法为空", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, Object> result = new HashMap<String, Object>();

            // The reply is sent as soon as tracking is requested, with an empty data map. It does
            // not wait for a position fix.
            JavascriptResponse response = new JavascriptResponse(true, "成功", result);
            final String jsonString = JSON.toJSONString(response);
            // Wraps the JSON text in single quotes inside a javascript: URL. For example, callback
            // name onLoc gives javascript:onLoc('<json text>'), so the page function receives the
            // JSON as a string.
            final String url = "javascript:" + JavascriptHeader.Macro_startLocationCallback + "('" + jsonString + "')";
            // evaluateJavascript must run on the WebView's UI thread, so the call is posted to
            // handler instead of being made on the bridge thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript(url, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("TAG", "onReceiveValue: " + value);
                            // When the host activity is a MainActivity, its progress dialog is
                            // closed only after the page has evaluated this reply.
                            if (mActivity instanceof MainActivity) {
                                ((MainActivity) mActivity).closeProDialog();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * this object. Field initializers run during construction, so its position below startLocation
     * does not matter.
     */
    private Handler handler = new Handler();

    /**
     * 关闭定位
     * <p>
     * 传值：
     * callbackMethodName：H5端预先定义的回调函数名
     */
    @android.webkit.JavascriptInterface
    public void stopLocation(String data) {

        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "stopLocation(参数不能为空)", Toast.LENGTH_SHORT).show();
            return;
        }

        // Stops and discards the tracker only when it is running; an existing but stopped tracker
        // is kept. After this reset, the next startLocation creates a new tracker.
        if (currentLocationInfo != null && currentLocationInfo.isStarted(mContext)) {
            currentLocationInfo.stopLocation(mContext);
            currentLocationInfo = null;
        }
        JSONObject json = JSON.parseObject(data);
        JavascriptHeader.Macro_stopLocationCallback = json.getString("callbackMethodName");
        final JSONObject parame = json.getJSONObject("data");

        // The tracker has already been stopped above, so an empty callback name still stops
        // location and only skips the confirmation.
        if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_stopLocationCallback)) {
            Toast.makeText(mContext, "回调方法为空", Toast.LENGTH_SHORT).show();
        } else {

            Map<String, Object> result = new HashMap<String, Object>();

            JavascriptResponse response = new JavascriptResponse(true, "成功", result);
            final String jsonString = JSON.toJSONString(response);
            final String url = "javascript:" + JavascriptHeader.Macro_stopLocationCallback + "('" + jsonString + "')";
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript(url, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("TAG", "onReceiveValue: " + value);
                        }
                    });
                }
            });
        }
    }

    /**
     * 获取当前的定位
     * <p>
     * 传值：
     * callbackMethodName：H5端预先定义的回调函数名
     * <p>
     * 回值：
     * <p>
     * 一次性返回当前位置信息
     * {
     * "code": true,
     * "msg": "成功",
     * "data": {
     * "latitude": 39.91097,
     * "longitude": 116.427024,
     * "address"："地址"
     * }
     * }
     */
    @android.webkit.JavascriptInterface
    public void getCurrentLocationInfo(String data) {

        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "getCurrentLocationInfo(参数不能为空)", Toast.LENGTH_SHORT).show();
            return;
        }

        // Unlike startLocation, there is no isStarted check here. Instead, refreshLocation is
        // called again below on every request.
        if (currentLocationInfo == null) {
            currentLocationInfo = new CurrentLocationInfo(mContext, mActivity);
            currentLocationInfo.refreshLocation();
        }
        JSONObject json = JSON.parseObject(data);
        JavascriptHeader.Macro_getCurrentLocationInfoCallback = json.getString("callbackMethodName");
        final JSONObject parame = json.getJSONObject("data");

        AMapLocation aMapLocation = null;
        Map<String, Object> result = new HashMap<String, Object>();
        if (currentLocationInfo != null) {
            // Checks permissions and requests a refresh, then reads the current location right
            // away without waiting on the refresh. When getCurrentMapLocation returns null, data
            // stays an empty map.
            TAR_SystemPermissionsManger.showCheckPermissions(mActivity);
            currentLocationInfo.refreshLocation();
            aMapLocation = currentLocationInfo.getCurrentMapLocation();
        }

        // Latitude and longitude are stored as doubles, and the address as AMapLocation gives it.
        // With no location, all three keys are absent rather than present with null values.
        if (aMapLocation != null) {
            result.put("latitude", aMapLocation.getLatitude());
            result.put("longitude", aMapLocation.getLongitude());
            result.put("address", aMapLocation.getAddress());
        }

        if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_getCurrentLocationInfoCallback)) {
            Toast.makeText(mContext, "回调方法为空", Toast.LENGTH_SHORT).show();
        } else {

            JavascriptResponse response = new JavascriptResponse(true, "成功", result);
            final String jsonString = JSON.toJSONString(response);
            // Unlike the other replies, the JSON text is passed through JSON.toJSONString again.
            // This turns it into a double-quoted JavaScript string literal with inner quotes
            // escaped; for example, {"a":1} becomes "{\"a\":1}".
            final String url = "javascript:" + JavascriptHeader.Macro_getCurrentLocationInfoCallback + "(" + JSON.toJSONString(jsonString) + ")";
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript(url, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("TAG", "onReceiveValue: " + value);
                        }
                    });
                }
            });
        }
    }

    /**
     * 获取当前位置实时信息
     * <p>
     * 传值：
     * callbackMethodName：H5端预先定义的回调函数名，保存下来供后续回调使用。
     * <p>
     * data：
     * uploadUrl:上传位置实时的服务器接口地址
     */
    @android.webkit.JavascriptInterface
    public void getCurrentLocationRealtimeInfo(String data) {

        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "getCurrentLocationRealtimeInfo(参数不能为空)", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only records the callback name and the upload address for other code to read later. No
        // reply is posted and no tracking starts here. If data is missing, parame is null and
        // getString throws back to the bridge caller.
        JSONObject json = JSON.parseObject(data);
        JavascriptHeader.Macro_getCurrentLocationRealtimeInfoCallback = json.getString("callbackMethodName");
        final JSONObject parame = json.getJSONObject("data");
        JavascriptHeader.uploadLocationUrl = parame.getString("uploadUrl");
    }

    /**
     * 打开二维码扫描
     * <p>
     * 传值：
     * callbackMethodName：H5端预先定义的回调函数名
     * <p>
     * 没有存储和相机权限时先申请权限，否则打开扫码页面。
     */
    @android.webkit.JavascriptInterface
    public void openScanCode(String data) {

        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "openScanCode(参数不能为空)", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject json = JSON.parseObject(data);
        JavascriptHeader.Macro_openScanCodeCallback = json.getString("callbackMethodName");
        final JSONObject parame = json.getJSONObject("data");

        try {
            // Only write-storage permission is checked. If it is missing, storage and camera are
            // both requested and the scanner does not open in this call.
            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_STORAGE_AND_CAMERA);
            } else {
                Intent intent = new Intent(mActivity, CaptureActivity.class);
                // Scanner results reach the activity's result handling under request code 1000.
                // This method sends no reply of its own.
                mActivity.startActivityForResult(intent, 1000);
            }
        } catch (Exception e) {
            // Any exception from the permission check or from starting the activity is printed and
            // dropped, so the page receives no error reply.
            e.printStackTrace();
        }

    }

    /**
     * 打开高德地图导航
     * <p>
     * 传值:
     * data: {
     * "endLongitude":终点经度
     * "endLatitude":终点纬度
     * "endAddress":终点地址
     * }
     * <p>
     * 未安装高德地图时提示。
     */
    @android.webkit.JavascriptInterface
    public void openNavigation(String data) {

        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "openNavigation(参数不能为空)", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            JSONObject json = JSON.parseObject(data);
            // The callback name is stored, but no reply is posted from this method on any path.
            JavascriptHeader.Macro_openNavigationCallback = json.getString("callbackMethodName");
            final JSONObject parame = json.getJSONObject("data");
            String endLongitude = parame.getString("endLongitude");
            String endLatitude = parame.getString("endLatitude");
            String endAddress = parame.getString("endAddress");
            // Coordinates arrive as strings and are parsed here; for example, "116.42" gives
            // 116.42. A missing or non-numeric value throws, lands in the catch below, and
            // navigation does not start.
            double longitude = Double.parseDouble(endLongitude);
            double latitude = Double.parseDouble(endLatitude);

            if (MapUtil.isGdMapInstalled()) {
                // The map app is opened with 0, 0 and null, followed by the destination latitude,
                // longitude and address. Latitude is passed before longitude, the reverse of the
                // order they were read in.
                MapUtil.openGaoDeNavi(mActivity, 0, 0, null, latitude, longitude, endAddress);
            } else {
                Toast.makeText(mActivity, "尚未安装高德地图", Toast.LENGTH_SHORT).show();

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 打开图片库
     * <p>
     * 传值:
     * callbackMethodName：H5端预先定义的回调函数名,等待上传成功之后重新调用本函数。
     * <p>
     * data: {
     * "uploadUrl":上传照片的接口地址
     * "maxNumber":最大照片数量
     * "fileType":照片的类型：all/image/video
     * }
     * <p>
     * 回值:
     * <p>
     * {
     * "code": true,
     * "msg": "成功",
     * "data": {}
     * }
     */
    @android.webkit.JavascriptInterface
    public void openPictureLibraries(String data) {

        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "openPictureLibraries(参数不能为空)", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject json = JSON.parseObject(data);
        JavascriptHeader.Macro_openPictureLibrariesCallback = json.getString("callbackMethodName");
        final JSONObject parame = json.getJSONObject("data");
        // The upload address and file type are stored in JavascriptHeader before the picker opens,
        // so code handling the picker result can read them. maxNumber stays a string until the
        // posted task parses it.
        JavascriptHeader.uploadImageUrl = parame.getString("uploadUrl");
        final String maxNumber = parame.getString("maxNumber");
        final String fileType = parame.getString("fileType");
        JavascriptHeader.uploadFileType = fileType;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Parsing happens inside the posted task's try. A missing or non-numeric
                    // maxNumber throws NumberFormatException, which is printed, and no picker
                    // opens. "0" or a negative value is accepted and handled in initMatisse.
                    initMatisse(fileType, Integer.parseInt(maxNumber));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 获取设备的唯一标识
     * <p>
     * 传值:
     * callbackMethodName：H5端预先定义的回调函数名
     * <p>
     * 回值:
     * <p>
     * {
     * "code": true,
     * "msg": "成功",
     * "data": "id号"
     * }
     */
    @android.webkit.JavascriptInterface
    public void getImei(String data) {

        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "getIMEI(参数不能为空)", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject json = JSON.parseObject(data);
        JavascriptHeader.Macro_getImeiCallback = json.getString("callbackMethodName");
        final JSONObject parame = json.getJSONObject("data");

        if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_getImeiCallback)) {
            Toast.makeText(mContext, "回调方法为空", Toast.LENGTH_SHORT).show();
        } else {
            // Here the data field is the bare identifier string from
            // TAR_DeviceTool.getDeviceOnlyId, not a map.
            JavascriptResponse response = new JavascriptResponse(true, "成功", TAR_DeviceTool.getDeviceOnlyId(mContext));
            final String jsonString = JSON.toJSONString(response);
            Log.e(TAG, "jsonString: " + jsonString);
            final String url = "javascript:" + JavascriptHeader.Macro_getImeiCallback + "('" + jsonString + "')";

            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript(url, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("TAG", "onReceiveValue: " + value);
                        }
                    });
                }
            });
        }

    }

    /**
     * 开启极光推送并获取设备的registrationID
     * <p>
     * 传值:
     * callbackMethodName：H5端预先定义的回调函数名
     * <p>
     * data: {
     * "userid": "当前用户的用户id，不为空时设置为别名。"
     * }
     * <p>
     * 回值:
     * <p>
     * {
     * "code": true,
     * "msg": "成功",
     * "data": {
     * "registrationID": "设备的registrationID"
     * }
     * }
     */
    @android.webkit.JavascriptInterface
    public void initJpush(String data) {

        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "openJpush(参数不能为空)", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject json = JSON.parseObject(data);
        JavascriptHeader.Macro_initJpushCallback = json.getString("callbackMethodName");
        final JSONObject parame = json.getJSONObject("data");

        if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_initJpushCallback)) {
            Toast.makeText(mContext, "回调方法为空", Toast.LENGTH_SHORT).show();
        } else {
            // Push is initialised before the registration ID is read. Because userid is read after
            // that, a missing data object throws only after init has already run.
            JPush.init(mContext);

            Map<String, Object> result = new HashMap<String, Object>();
            result.put("registrationID", JPush.getRegistrationID(mContext));

            String userid = parame.getString("userid");
            Log.e(TAG, "userid:" + userid);
            // StringUtils.isEmpty treats null and "" as empty, so an alias is set only for a
            // non-empty user id; otherwise any existing alias is left untouched.
            if (!StringUtils.isEmpty(userid)) {
                JPush.setAlias(mContext, userid);
            }

            JavascriptResponse response = new JavascriptResponse(true, "成功", result);
            final String jsonString = JSON.toJSONString(response);
            Log.e(TAG, "jpush---jsonString: " + jsonString);
            final String url = "javascript:" + JavascriptHeader.Macro_initJpushCallback + "('" + jsonString + "')";

            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript(url, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("TAG", "onReceiveValue: " + value);
                        }
                    });
                }
            });
        }

    }

    /**
     * 停止极光推送，退出登录或者解绑定时调用
     * <p>
     * 传值:
     * callbackMethodName：H5端预先定义的回调函数名
     * <p>
     * 回值:
     * <p>
     * {
     * "code": true,
     * "msg": "成功",
     * "data": {
     * "registrationID": "设备的registrationID"
     * }
     * }
     */
    @android.webkit.JavascriptInterface
    public void stopJpush(String data) {

        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "openJpush(参数不能为空)", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject json = JSON.parseObject(data);
        JavascriptHeader.Macro_stopJpushCallback = json.getString("callbackMethodName");
        final JSONObject parame = json.getJSONObject("data");

        if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_stopJpushCallback)) {
            Toast.makeText(mContext, "回调方法为空", Toast.LENGTH_SHORT).show();
        } else {

            // Push is stopped first, then the registration ID is still read. The reply carries the
            // ID as JPush reports it after stopping.
            JPush.stopPush(mContext);

            Map<String, Object> result = new HashMap<String, Object>();
            result.put("registrationID", JPush.getRegistrationID(mContext));

            JavascriptResponse response = new JavascriptResponse(true, "成功", result);
            final String jsonString = JSON.toJSONString(response);
            Log.e(TAG, "jsonString: " + jsonString);
            final String url = "javascript:" + JavascriptHeader.Macro_stopJpushCallback + "('" + jsonString + "')";

            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript(url, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("TAG", "onReceiveValue: " + value);
                        }
                    });
                }
            });
        }

    }

    /**
     * 获取app的版本和软件包名
     * <p>
     * 传值:
     * callbackMethodName：H5端预先定义的回调函数名
     * <p>
     * 回值:
     * <p>
     * {
     * "code": true,
     * "msg": "成功",
     * "data": {
     * packageName:""
     * versionName:""
     * versionCode:""
     * appName:""
     * <p>
     * }
     * }
     */
    @android.webkit.JavascriptInterface
    public void getAppPackageInfo(String data) {

        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "openJpush(参数不能为空)", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject json = JSON.parseObject(data);
        JavascriptHeader.Macro_getAppPackageInfoCallback = json.getString("callbackMethodName");
        final JSONObject parame = json.getJSONObject("data");

        if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_getAppPackageInfoCallback)) {
            Toast.makeText(mContext, "回调方法为空", Toast.LENGTH_SHORT).show();
        } else {

            // All four values are collected into one map, which becomes the reply's data object.
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("packageName", TAR_AppPackageManager.getPackageName(mContext));
            result.put("versionName", TAR_AppPackageManager.getVersionName(mContext));
            result.put("versionCode", TAR_AppPackageManager.getVersionCode(mContext));
            result.put("appName", TAR_AppPackageManager.getAppName(mContext));

            JavascriptResponse response = new JavascriptResponse(true, "成功", result);
            final String jsonString = JSON.toJSONString(response);
            Log.e(TAG, "jsonString: " + jsonString);
            final String url = "javascript:" + JavascriptHeader.Macro_getAppPackageInfoCallback + "('" + jsonString + "')";

            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript(url, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("TAG", "onReceiveValue: " + value);
                        }
                    });
                }
            });
        }

    }

    /**
     * 在外部浏览器打开网页
     * <p>
     * 传值:
     * callbackMethodName：H5端预先定义的回调函数名
     * <p>
     * data: {
     * "url":要打开的地址
     * }
     */
    @android.webkit.JavascriptInterface
    public void openExternalBrowser(String data) {

        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "openJpush(参数不能为空)", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject json = JSON.parseObject(data);
        JavascriptHeader.Macro_openExternalBrowserCallback = json.getString("callbackMethodName");
        final JSONObject parame = json.getJSONObject("data");


        // A missing or empty url falls back to a fixed default address. No reply is posted, even
        // though a callback name was stored above.
        String downloadUrl = parame.getString("url");
        if (TAR_StringTool.isEmpty(downloadUrl)) {
            downloadUrl = "https://www.baidu.com";
        }


        Uri uri = Uri.parse(downloadUrl);
        // ACTION_VIEW lets the system pick an installed app for the URI. If none can handle it,
        // startActivity throws ActivityNotFoundException, which nothing here catches.
        Intent brower = new Intent(Intent.ACTION_VIEW, uri);
        mActivity.startActivity(brower);

    }

    /**
     * 在应用市场下载新应用
     * <p>
     * 传值:
     * callbackMethodName：H5端预先定义的回调函数名
     * <p>
     * data: {
     * "url":download URL
     * }
     */
    @android.webkit.JavascriptInterface
    public void openAppStoreDownload(String data) {

        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "openJpush(参数不能为空)", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject json = JSON.parseObject(data);
        JavascriptHeader.Macro_openAppStoreDownloadCallback = json.getString("callbackMethodName");
        final JSONObject parame = json.getJSONObject("data");

        // Same handling as openExternalBrowser: an empty url falls back to the same fixed default
        // address, the URI is opened with ACTION_VIEW, and no reply is posted.
        String downloadUrl = parame.getString("url");
        if (TAR_StringTool.isEmpty(downloadUrl)) {
            downloadUrl = "https://www.baidu.com";
        }
        Uri uri = Uri.parse(downloadUrl);
        Intent brower = new Intent(Intent.ACTION_VIEW, uri);
        mActivity.startActivity(brower);

    }

    /**
     * 传输长时间保存的用户信息
     * <p>
     * 传值:
     * callbackMethodName：H5端预先定义的回调函数名
     * <p>
     * data: {
     * "token":用户登录的令牌信息。
     * }
     * <p>
     * 回值:
     * <p>
     * {
     * "code": true,
     * "msg": "成功",
     * "data": ""
     * }
     */
    @android.webkit.JavascriptInterface
    public void setUserInfo(String data) {

        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "openJpush(参数不能为空)", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject json = JSON.parseObject(data);
        JavascriptHeader.Macro_setUserInfoCallback = json.getString("callbackMethodName");
        final JSONObject parame = json.getJSONObject("data");

        // The token is stored before the callback name is checked, so it is saved even when no
        // reply can be sent.
        JavascriptHeader.setUserInfo = parame.getString("token");

        if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_setUserInfoCallback)) {
            Toast.makeText(mContext, "回调方法为空", Toast.LENGTH_SHORT).show();
        } else {

            JavascriptResponse response = new JavascriptResponse(true, "成功", "");
            final String jsonString = JSON.toJSONString(response);
            Log.e(TAG, "jsonString: " + jsonString);
            final String url = "javascript:" + JavascriptHeader.Macro_setUserInfoCallback + "('" + jsonString + "')";

            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript(url, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("TAG", "onReceiveValue: " + value);
                        }
                    });
                }
            });
        }

    }

    /**
     * 开始监听通知信息
     * <p>
     * 传值:
     * callbackMethodName：H5端预先定义的回调函数名
     * <p>
     * data: {
     * "url":获取通知数据的地址。
     * "callbackUrl":点击通知栏的消息之后的跳转页面，这个地址需要调用者用正则去转换跳转，若为空将不处理。
     * }
     * <p>
     * 回值:
     * <p>
     * {
     * "code": true,
     * "msg": "成功",
     * "data": ""
     * }
     */
    @android.webkit.JavascriptInterface
    public void startListenNotificationData(String data) {
        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "startListenNotificationData(参数不能为空)", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject json = JSON.parseObject(data);
        JavascriptHeader.Macro_startListenNotificationDataCallback = json.getString("callbackMethodName");
        final JSONObject parame = json.getJSONObject("data");

        String url = parame.getString("url");
        String callbackUrl = parame.getString("callbackUrl");

        // Both addresses are stored before the callback check, so the settings take effect even
        // without a reply. callbackUrl is null when the page omits it.
        JavascriptHeader.getNotificationDataUrl = url;
        JavascriptHeader.clickNotificationDataCallbackUrl = callbackUrl;

        if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_startListenNotificationDataCallback)) {
            Toast.makeText(mContext, "回调方法为空", Toast.LENGTH_SHORT).show();
        } else {
            JavascriptResponse response = new JavascriptResponse(true, "成功", "");
            final String jsonString = JSON.toJSONString(response);
            Log.e(TAG, "jsonString: " + jsonString);
            final String evaluateJavascriptUrl = "javascript:" + JavascriptHeader.Macro_startListenNotificationDataCallback + "('" + jsonString + "')";

            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript(evaluateJavascriptUrl, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("TAG", "onReceiveValue: " + value);
                        }
                    });
                }
            });
        }


    }

    /**
     * 停止监听通知信息
     * <p>
     * 传值:
     * callbackMethodName：H5端预先定义的回调函数名
     * <p>
     * data: {
     * "token":用户登录的令牌信息。
     * }
     * <p>
     * 回值:
     * <p>
     * {
     * "code": true,
     * "msg": "成功",
     * "data": ""
     * }
     */
    @android.webkit.JavascriptInterface
    public void stopListenNotificationData(String data) {

        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "stopListenNotificationData(参数不能为空)", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject json = JSON.parseObject(data);
        JavascriptHeader.Macro_stopListenNotificationDataCallback = json.getString("callbackMethodName");
        final JSONObject parame = json.getJSONObject("data");

        String token = parame.getString("token");
        // Stopping only resets the stored polling address to an empty string. The click-through
        // address from startListenNotificationData keeps its value.
        JavascriptHeader.getNotificationDataUrl = "";

        if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_stopListenNotificationDataCallback)) {
            Toast.makeText(mContext, "回调方法为空", Toast.LENGTH_SHORT).show();
        } else {
            JavascriptResponse response = new JavascriptResponse(true, "成功", "");
            final String jsonString = JSON.toJSONString(response);
            Log.e(TAG, "jsonString: " + jsonString);
            final String url = "javascript:" + JavascriptHeader.Macro_stopListenNotificationDataCallback + "('" + jsonString + "')";

            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript(url, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.e("TAG", "onReceiveValue: " + value);
                        }
                    });
                }
            });
        }

    }

    /**
     * 选择文件（最多10个）
     * <p>
     * 传值:
     * callbackMethodName：H5端预先定义的回调函数名
     * <p>
     * data: {
     * "fileType": "选择的文件类型，all/image/video"
     * }
     */
    @android.webkit.JavascriptInterface
    public void openFileBrowser(String data) {

        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "openFileBrowser(参数不能为空)", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject json = JSON.parseObject(data);
        // Shares Macro_openPictureLibrariesCallback and uploadFileType with openPictureLibraries,
        // and both pickers return under request code 1. The later of the two calls overwrites what
        // the other stored, and uploadImageUrl keeps whatever openPictureLibraries last set.
        JavascriptHeader.Macro_openPictureLibrariesCallback = json.getString("callbackMethodName");
        final JSONObject parame = json.getJSONObject("data");
        JavascriptHeader.uploadFileType = parame.getString("fileType");

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The limit is fixed at 10 files. The file type is read back from
                    // JavascriptHeader when the task runs, so another call made before then
                    // changes it.
                    initFileBrowser(JavascriptHeader.uploadFileType, 10);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Opens the Matisse picker for openPictureLibraries on the handler's thread, with results
     * delivered to the activity under request code 1. A null or empty type becomes "image". The
     * image branch allows camera capture and treats a limit of 0 or less as unlimited. The video
     * and all branches do not enable capture and pass the limit unchanged. Any other type, such as
     * "doc", matches neither branch and no picker opens.
     */
    private void initMatisse(String fileType, int maxNumber) {

        if (fileType == null || fileType.length() < 1) {
            fileType = "image";
        }
        Set<MimeType> values;

        if ("image".equals(fileType)) {

            // For example, maxNumber 0 becomes Integer.MAX_VALUE, so the page can send 0 for no
            // limit. This mapping exists only in the image branch.
            if (maxNumber <= 0) {
                maxNumber = Integer.MAX_VALUE;
            }

            values = MimeType.ofImage();
            Matisse.from(mActivity).choose(values)//图片类型
                    .capture(true)//可选择相机拍照
                    .captureStrategy(new CaptureStrategy(true, TAR_AppPackageManager.getPackageName(mContext)))//参数1 true表示拍照存储在共有目录，false表示存储在私有目录；参数2与 AndroidManifest中authorities值一致
                    .countable(true)//true:选中后显示数字;false:选中后显示对号
                    .maxSelectable(maxNumber)//可选的最大数
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)//屏幕方向
                    .thumbnailScale(0.85f)//缩放比例
                    .imageEngine(new GlideEngine())//图片加载方式
                    .forResult(JavascriptInterface.REQUEST_CODE_CHOOSE_PHOTO_ALBUM);
        }
        // A separate if rather than else, but "image" cannot match here, so at most one picker
        // starts per call.
        if ("video".equals(fileType) || "all".equals(fileType)) {
            // "all" selects every MIME type Matisse knows; only "video" reaches the ofVideo()
            // side.
            values = "all".equals(fileType) ? MimeType.ofAll() : MimeType.ofVideo();
            Matisse.from(mActivity).choose(values).captureStrategy(new CaptureStrategy(true, TAR_AppPackageManager.getPackageName(mContext))).countable(true).maxSelectable(maxNumber).restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED).thumbnailScale(0.85f).imageEngine(new GlideEngine())//图片加载方式
                    .forResult(JavascriptInterface.REQUEST_CODE_CHOOSE_PHOTO_ALBUM);
        }
    }

    /**
     * Opens the Matisse picker for openFileBrowser without capture or a capture strategy,
     * returning under request code 1. Unknown types fall back to images (for example, "doc"
     * selects MimeType.ofImage()), so a picker always starts once this method is reached.
     */
    private void initFileBrowser(String fileType, int maxNumber) {

        Set<MimeType> values;
        if (fileType == null || fileType.length() < 1) {
            fileType = "image";
        }

        if ("video".equals(fileType)) {
            values = MimeType.ofVideo();
        } else if ("image".equals(fileType)) {
            values = MimeType.ofImage();
        } else if ("all".equals(fileType)) {
            values = MimeType.ofAll();
        } else {
            values = MimeType.ofImage();
        }


        Matisse.from(mActivity).choose(values)//图片类型
                .countable(true)//true:选中后显示数字;false:选中后显示对号
                .maxSelectable(maxNumber)//可选的最大数
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)//屏幕方向
                .thumbnailScale(0.85f)//缩放比例
                .imageEngine(new GlideEngine())//图片加载方式
                .forResult(JavascriptInterface.REQUEST_CODE_CHOOSE_PHOTO_ALBUM);
    }


    /**
     * 设置上传位置和蓝牙数据所用的蓝牙参数
     * <p>
     * 传值:
     * callbackMethodName：H5端预先定义的回调函数名
     * <p>
     * data: {
     * "BleFaZhi": 蓝牙的阈值数组,
     * "BleRegular": 蓝牙的匹配规则,
     * "BleRate": 蓝牙的频率
     * }
     * <p>
     * 回值:
     * <p>
     * {
     * "code": true,
     * "msg": "成功",
     * "data": null
     * }
     * 出错时 code 为 false，msg 为异常信息。
     */
    @android.webkit.JavascriptInterface
    public void setUploadLocationAndBle(String data) {
        // Starts as an empty string so the exception path still has a value to build the reply URL
        // from when parsing fails before the name is read.
        String newCallbackMethodName = "";

        JavascriptResponse response = null;
        try {
            // The empty check sits inside the try, but its return leaves the method before any
            // reply is posted and before NeedDoCallBack_getBluetoothInfo is cleared.
            if (TAR_StringTool.isEmpty(data)) {
                Toast.makeText(mContext, "setUploadLocationAndBle(参数不能为空)", Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject json = JSON.parseObject(data);
            newCallbackMethodName = json.getString("callbackMethodName");
            JSONObject dataToJsonObj = json.getJSONObject("data");
            //给蓝牙的阈值参数
            JSONArray BleFaZhi = dataToJsonObj.getJSONArray("BleFaZhi");
            // Each threshold entry is read as a string and parsed, so ["-70","-80"] and [-70,-80]
            // both give {-70, -80}. A non-integer entry or a missing array throws, and the reply
            // becomes a failure.
            Integer[] intArr = new Integer[BleFaZhi.size()];
            for (int i = 0; i < BleFaZhi.size(); i++) {
                intArr[i] = Integer.parseInt(BleFaZhi.getString(i));
            }
            // The settings are assigned one by one. If reading BleRate throws, the thresholds and
            // matching rule have already been replaced.
            JavascriptHeader.BleFaZhi = intArr;

            JavascriptHeader.BleRegular = dataToJsonObj.getString("BleRegular");
            JavascriptHeader.BleRate = dataToJsonObj.getInteger("BleRate");

            response = new JavascriptResponse(true, "成功", null);
        } catch (Exception e) {
            // Any failure becomes code false with the exception message as msg. That message can
            // be null, for example for a NullPointerException when the argument has no data
            // object.
            response = new JavascriptResponse(false, e.getMessage(), null);
        }

        final String jsonString = JSON.toJSONString(response);
        final String url = "javascript:" + newCallbackMethodName + "('" + jsonString + "')";

        // A local Handler bound explicitly to the main looper is used here instead of the handler
        // field, so this reply reaches the UI thread whichever thread built this object.
        Handler handler = new Handler(Looper.getMainLooper());
        // Clears the flag that getBluetoothInfo sets. This happens before posting, on both the
        // success and failure paths.
        JavascriptHeader.NeedDoCallBack_getBluetoothInfo = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Evaluates on GlobalData.mWebView rather than mWebView, so the reply goes to
                // whichever WebView that global holds when the task runs.
                GlobalData.mWebView.evaluateJavascript(url, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.e("TAG", "onReceiveValue: " + value);
                    }
                });
            }
        });
    }


    /**
     * 开始上传本地CurrentLocationInfo数据至服务器
     * <p>
     * 传值:
     * callbackMethodName：H5端预先定义的回调函数名
     * <p>
     * data: {
     * "uploadUrl": "服务器的地址",
     * "token": "用户令牌，可选"
     * }
     */
    @android.webkit.JavascriptInterface
    public void startUploadLocationAndBle(String data) {
        // The tracker is created before the argument is checked, so even an empty argument starts
        // location tracking while the upload switch stays off.
        if (currentLocationInfo == null) {
            currentLocationInfo = new CurrentLocationInfo(mContext, mActivity);
            currentLocationInfo.refreshLocation();
        }
        if (TAR_StringTool.isEmpty(data)) {
            Toast.makeText(mContext, "startUploadLocationAndBle(参数不能为空)", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject json = JSON.parseObject(data);
        // Stores the callback name and upload address. A missing data object makes parame null and
        // the next line throws before the switch is turned on.
        JavascriptHeader.Macro_getCurrentLocationAndBleRealtimeInfoCallback = json.getString("callbackMethodName");
        final JSONObject parame = json.getJSONObject("data");
        JavascriptHeader.startUploadLocationAndBleUrl = parame.getString("uploadUrl");

        //如果用户从h5端传来token则采用h5传递的token，如果h5没有传token则采用原生传递来的token。
        String newToken = parame.getString("token");
        // Only a non-empty token replaces the stored one. A page that omits it keeps the token
        // stored by setUserInfo or by an earlier call.
        if (newToken != null && !newToken.equals("")) {
            JavascriptHeader.setUserInfo = newToken;
        }
        // The switch is turned on only after the URL and token are stored. No reply is posted from
        // this method.
        JavascriptHeader.startUploadLocationAndBleSwitch = true;
    }

    /**
     * 结束上传本地CurrentLocationInfo数据至服务器
     * <p>
     * 传值:
     * callbackMethodName：H5端预先定义的回调函数名
     */
    @android.webkit.JavascriptInterface
    public void stopUploadLocationAndBle(String data) {
        // Unlike most methods, there is no empty check. The switch is cleared only after parsing
        // succeeds, so an argument that fails to parse leaves uploading on, and the location
        // tracker is not stopped either way.
        JSONObject json = JSON.parseObject(data);
        JavascriptHeader.Macro_stopUploadLocationAndBleCallback = json.getString("callbackMethodName");
        JavascriptHeader.startUploadLocationAndBleSwitch = false;
    }

    /**
     * Turns on Bluetooth result callbacks for the page by storing the callback name and setting
     * NeedDoCallBack_getBluetoothInfo, which setUploadLocationAndBle clears. It reads no Bluetooth
     * data and posts no reply itself.
     */
    @android.webkit.JavascriptInterface
    public void getBluetoothInfo(String data) {
        JSONObject json = JSON.parseObject(data);
        JavascriptHeader.Macro_getBluetoothInfoCallback = json.getString("callbackMethodName");
        //开启蓝牙信息回调
        JavascriptHeader.NeedDoCallBack_getBluetoothInfo = true;
        int value = BlueHelper.checkBleState();
        // Only STATE_OFF triggers the prompt; other states pass without a message. The callback
        // flag stays set even when Bluetooth is off.
        if (value == BluetoothAdapter.STATE_OFF) {
            Toast.makeText(GlobalData.mMainActivity, "请打开蓝牙", Toast.LENGTH_SHORT).show();
            System.out.println("请打开蓝牙!");
        }
    }

}
