/*
 * Hosts the app's web page in a WebView and links it to native features. On creation it finds the
 * views, configures and loads the WebView with a JavaScript interface named AndroidNative, asks
 * for permissions, starts two task objects and two 10-second timers, and registers for event-bus
 * messages. Results from native screens (scanner, media picker, location settings) and from the
 * timers go back to the page as calls to functions whose names come from static fields of
 * JavascriptHeader, each given one JSON string built from a JavascriptResponse. Picked images are
 * compressed and then uploaded, while videos are uploaded as picked. Timer work starts on
 * background threads and is posted to main-thread handlers before it reaches the network helper or
 * the WebView, and onDestroy cancels both timers.
 */
package com.DorriFen.huanwei_uniapp.Business;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.DorriFen.huanwei_uniapp.Business.SafeWebViewClient.SafeWebChromeClient;
import com.DorriFen.huanwei_uniapp.Business.SafeWebViewClient.SafeWebViewClient;
import com.DorriFen.huanwei_uniapp.Business.SafeWebViewClient.VideoImpl;
import com.DorriFen.huanwei_uniapp.CurrentLocationInfo;
import com.DorriFen.huanwei_uniapp.JavascriptResponse;
import com.DorriFen.huanwei_uniapp.R;
import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_Foundation.TAR_StringTool;
import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_Foundation.TAR_SystemPermissionsManger;
import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.ThirdPartyWrapper.EventBusClass;
import com.DorriFen.huanwei_uniapp.Tasks.ScanBlueTask;
import com.DorriFen.huanwei_uniapp.Tasks.UploadBleInfoTask;
import com.DorriFen.huanwei_uniapp.publics.PublicNetworkRequest;
import com.DorriFen.huanwei_uniapp.publics.URLManager;
import com.DorriFen.huanwei_uniapp.utils.GlobalData;
import com.DorriFen.huanwei_uniapp.utils.SharedUtils;
import com.DorriFen.huanwei_uniapp.view.CircleProgress;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Acts as the EasyPermissions callback target for permission results and rationale dialogs, and as
 * the click listener for the two buttons wired in findViewById().
 */
public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks, View.OnClickListener{


    /**
     * Log tag taken from the runtime class, so a subclass would log under its own name.
     */
    private final String TAG = this.getClass().getName();
    int times = 0;
    private final int GPS_REFRESH = 0;
    /**
     * Time in milliseconds of the last back press that only showed the exit hint; starting at 0
     * puts the first press outside the 3000 ms window.
     */
    long lastClickTime = 0;
    private final int RC_CAMERA_AND_LOCATION = 10000;
    /**
     * Privacy dialog shown on first launch, kept as a field so the positive-button listener can
     * dismiss it.
     */
    AlertDialog dialog = null;
    private CircleProgress circleProgress;
    private ImageView loading;
    /**
     * URL loaded by initWebView(); getAppLoginData() can replace it and load the new value.
     */
    String mainUrl;

    // 1.1、给WebView添加控件属性
    WebView webviewMain;
    Button button_claer;
    Button button_reload;

    /**
     * 获取图片地址
     */
    private ArrayList<String> selectedPhotos = new ArrayList<>();
    /**
     * Absolute paths of compressed images, filled by the compression onSuccess callbacks and
     * uploaded as one batch once the last one arrives.
     */
    private ArrayList<String> mRuquestList = new ArrayList<>();
    /**
     * Count of successful compressions in the current batch; compressImageView() resets it to 0
     * and compares it with selectedPhotos.size() to find the last one.
     */
    int index = 0;
    /**
     * Created at the end of onCreate on the main thread; onActivityResult posts the delayed page
     * reload through it after the location settings screen.
     */
    private Handler dealHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before anything else runs, so code reached from super.onCreate or the steps below
        // can already read GlobalData.mMainActivity.
        GlobalData.mMainActivity = this;
        super.onCreate(savedInstanceState);

        /// 加载并显示布局
        setContentView(R.layout.activity_main);

        // 应用加载链接
        mainUrl = URLManager.WebViewLoadingUrl;

        // 1、获取控件对象
        this.findViewById();

        // 2、初始化WebView
        Log.i("main", "startInitWeb-------");
        // Must follow findViewById(), which assigns webviewMain; initWebView uses it straight
        // away.
        this.initWebView();
        Log.i("main", "endInitWeb-------");

        // 做其他权限请求
        methodRequiresTwoPermission();
        //定时上传定位到服务器
        updateUserLocation();

        UploadBleInfoTask ble_upload_task=new UploadBleInfoTask();
        ble_upload_task.set();
        ble_upload_task.start();
        ScanBlueTask scanBlueTask = new ScanBlueTask();
        scanBlueTask.start();

        //获取通知栏
        refreshNotificationData();
        //初始化通知栏
        initNotify();

        //初始化服务
        initService();
        //注册事件
        register();
        // Bound to the main looper because onCreate runs on the main thread.
        dealHandler = new Handler();
    }
    /**
     * Hides the loading image if there is one, then stops and hides the circular progress started
     * in findViewById(); circleProgress must already be assigned, so this only works after
     * onCreate has found the views.
     */
    public void closeProDialog()
    {
        if(loading!=null)
            loading.setVisibility(View.GONE);
        circleProgress.stopAnim();
        circleProgress.setVisibility(View.GONE);
    }
    //定时器
    Handler updateLocationHandler = new Handler();
    /**
     * Both handlers are created when the activity object is constructed on the main thread, so
     * runnables posted to them from the Timer threads run on the main thread; each Timer owns one
     * background thread for its task.
     */
    Timer updateLocationTimer = new Timer();
    Handler refreshNotificationDataHandler = new Handler();
    Timer refreshNotificationDataTimer = new Timer();


    @Override
    protected void onResume() {
        // isForeground is a static flag other classes can read to tell whether this screen is
        // visible; it is set here and cleared in onPause.
        isForeground = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timers discards their pending runs, so no further location or
        // notification work is posted after destruction.
        super.onDestroy();
        //反注册事件
        unregister();
        //停止定时器
        updateLocationTimer.cancel();
        refreshNotificationDataTimer.cancel();
    }

    /**
     * 1、获取控件对象
     * 【方法说明】用于获取xml中的控件对象
     */
    private void findViewById(){
        // 1、webview
        webviewMain = this.findViewById(R.id.webview_main);

        // 2、按钮
        button_claer = this.findViewById(R.id.button_claer);
        // Each id lookup here calls the framework's findViewById(int); the private no-argument
        // method of the same name is a different overload, so there is no recursion.
        button_reload = this.findViewById(R.id.button_reload);
        // 3、点击事件刷新数据
        button_claer.setOnClickListener(this);
        // Both buttons go to onClick(View), which tells them apart by view id.
        button_reload.setOnClickListener(this);
        // The loading image and circleProgress form the startup indicator; the circle animates
        // from here until closeProDialog() stops it.
        loading=findViewById(R.id.loading);
        circleProgress=findViewById(R.id.progress_circular);
        circleProgress.startAnim();
    }


    /**
     * True when the calling thread is the thread that owns the main looper, that is, the UI
     * thread.
     */
    public boolean isMainThread() {
        Thread t = Thread.currentThread();
        return Looper.getMainLooper().getThread() == t;
    }


    /**
     * 2、初始化WebView 1/2
     * 【方法说明】初始化WebView，加载网页
     */
    private void initWebView() {
        isMainThread();

        // 1、清除之前的缓存
        webviewMain.clearCache(true);
        // 2、设置上下文和webView对象初始化配置
        this.getSettings(webviewMain);
        // Order matters below: the clients and the AndroidNative interface are installed before
        // loadUrl, because an injected object only shows up in JavaScript from the next page load
        // on, so the first page can already call window.AndroidNative.
        String url = this.mainUrl;
        // 4、设置WebViewClient
        webviewMain.setWebViewClient(new SafeWebViewClient());

        // 5. 设置Chrome客户端
        webviewMain.setWebChromeClient(new SafeWebChromeClient(new VideoImpl(this, webviewMain)));



        // JS与Android交互接口
        webviewMain.addJavascriptInterface(new JavascriptInterface(this, this, webviewMain), "AndroidNative");


        // 8. 加载数据
        webviewMain.loadUrl(url);
        // 全局保存WebView引用
        GlobalData.mWebView = webviewMain;
    }

    /**
     * Configures the view's settings in place and returns them, or returns null when the WebView
     * has none; initWebView ignores the return value.
     */
    private WebSettings getSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        if (webSettings == null) {
            Toast.makeText(this, "webSettings不能为空", Toast.LENGTH_SHORT);
            return null;
        }
        /**
         * 设置WebView属性，能够执行Javascript脚本
         */
        webSettings.setJavaScriptEnabled(true);
        /**
         * DOM储存
         */
        webSettings.setDomStorageEnabled(true);

        /**
         * 数据库缓存
         */
        webSettings.setDatabaseEnabled(true);
        // LOAD_DEFAULT uses valid cached resources and the network otherwise; onKeyDown switches
        // to LOAD_CACHE_ELSE_NETWORK when going back.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);

        // 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MB limit for the application cache kept under
        // getCacheDir().
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);

        webSettings.setAppCachePath(getCacheDir().getAbsolutePath());
        /**
         * 设置是否保存密码
         */
        webSettings.setSavePassword(false);

        /**
         * 设置可以支持缩放页面
         */
        webSettings.setSupportZoom(true);


        /**
         * 设置UserAgent属性的字符串
         */
        webSettings.setUserAgentString("");
        // File access stays on for file URLs, while the two lines below stop pages loaded from
        // file URLs from reading other files or other origins through JavaScript.
        webSettings.setAllowFileAccess(true);
        // 禁止file URL访问其他文件和其他来源
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        /**
         * 设置可以支持缩放页面
         */
        webSettings.setBuiltInZoomControls(true);

        /**
         * 路径
         */
        String appCachePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();


        /**
         * 定位
         */
        webSettings.setGeolocationDatabasePath(appCachePath);
        // Geolocation data for the page is stored under the app-private directory returned by
        // getDir("database"), which is created on first use.
        webSettings.setGeolocationEnabled(true);


        return webSettings;
    }

    // MARK: 2、点击返回上一页面而不是退出浏览器

    /**
     * 2、点击返回上一页面而不是退出浏览器1/2
     * 【方法说明】设置返回键的功能
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first walks the WebView history; only when no history is left does a second press
        // within 3 s send the user to the home screen, which moves this task to the background
        // instead of finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {


            if (webviewMain.canGoBack()) {
                // Going back reads the previous page from cache when it can; the mode is set
                // before goBack so it applies to that navigation.
                webviewMain.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                webviewMain.goBack();
                return true;
            } else {

                // Example: a press at t=50,000 ms stores lastClickTime; another at t=52,000 gives
                // 2,000 < 3,000 and opens the launcher, while one at t=54,000 gives 4,000 and only
                // restarts the window with a new hint.
                if (System.currentTimeMillis() - lastClickTime < 3000) {
                    Intent home = new Intent(Intent.ACTION_MAIN, null);
                    home.addCategory(Intent.CATEGORY_HOME);
                    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(home);
                } else {
                    lastClickTime = System.currentTimeMillis();
                    ShowToast("再次点击返回桌面！");
                }

                // Back is always consumed here, so the default handling that would finish the
                // activity never runs.
                return true;
            }
        }

        // Other keys return false without calling super.onKeyDown, so they are reported as not
        // handled.
        return false;
    }

    // MARK: 权限与获取方法
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied here and, once every requested permission is granted, runs the
        // method annotated with the matching @AfterPermissionGranted code again.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 处理设置页、扫码、选图和定位设置返回的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Return from the system settings screen opened in onPermissionsDenied; permissions
            // are not checked again here, only a toast is shown.
            case AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE:

                Toast.makeText(this, R.string.returned_from_app_settings_to_activity, Toast.LENGTH_SHORT).show();
                break;
            // Scanner result, whose text arrives under the extra "result"; a cancelled scan (not
            // RESULT_OK) or missing extras send nothing to the page.
            case 1000:
                if (requestCode == 1000 && resultCode == RESULT_OK) {

                    Bundle bundle = data.getExtras();
                    // 显示扫描到的内容
                    if (bundle != null) {
                        // 扫码完成 直接返回字符串
                        String result = bundle.getString("result");
                        // Macro_openScanCodeCallback holds the name of the page function to call;
                        // without it the result is dropped and a toast is shown.
                        if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_openScanCodeCallback)) {
                            Toast.makeText(MainActivity.this, "回调方法为空", Toast.LENGTH_SHORT).show();
                        } else {
                            String imagePaths = "";
                            HashMap<String, String> data1 = new HashMap<>();
                            data1.put("imagePaths", imagePaths);
                            JavascriptResponse javascriptResponse;
                            try {
                                // Content that parses as a JSON object goes to the page as that
                                // object; anything else goes as the raw string, both with success
                                // true and an empty message.
                                JSONObject obj = JSON.parseObject(result);
                                javascriptResponse = new JavascriptResponse(true, "", obj);

                            } catch (Exception e) {
                                // 返回的不是键值对
                                javascriptResponse = new JavascriptResponse(true, "", result);
                            }
                            // The response is serialized once and then serialized again as a
                            // string literal, so the page function gets a JSON string it must
                            // parse itself; for example the text {"a":1} is passed as "{\"a\":1}".
                            String joinedData = JSON.toJSONString(javascriptResponse);
                            // 以转义后的字符串字面量传给JS，避免扫码内容中的引号破坏脚本
                            String jsCode = "javascript:" + JavascriptHeader.Macro_openScanCodeCallback + "(" + JSON.toJSONString(joinedData) + ")";
                            // The script runs in the current page asynchronously; the callback
                            // only logs what the page function returned.
                            webviewMain.evaluateJavascript(jsCode, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    Log.e("TAG", "onReceiveValue: " + s);
                                }
                            });

                        }
                    }
                }
                break;
            // Media picker result; Matisse reads both the URIs and the file paths of the selection
            // from data.
            case JavascriptInterface.REQUEST_CODE_CHOOSE_PHOTO_ALBUM:
                if (requestCode == JavascriptInterface.REQUEST_CODE_CHOOSE_PHOTO_ALBUM && resultCode == RESULT_OK) {


                    // 从Matisse中获取已选择的图片信息
                    List<Uri> mSelected = Matisse.obtainResult(data);
                    // 从Matisse中获取已选择的图片路径
                    List<String> mSelected2 = Matisse.obtainPathResult(data);
                    // 显示选中的图片路径
                    for (Uri uri : mSelected) {
                        // Only logs the content URIs; the upload uses the file paths from
                        // obtainPathResult.
                        System.out.println(uri.getPath());
                    }
                    // 更新已选择的图片路径集合
                    selectedPhotos.clear();
                    // selectedPhotos is replaced rather than appended to, so its size matches this
                    // pick, which compressImageView's completion check depends on; an
                    // uploadFileType other than video, all or image uploads nothing.
                    selectedPhotos.addAll(mSelected2);
                    // A missing or empty type falls back to "image".
                    if (JavascriptHeader.uploadFileType == null || JavascriptHeader.uploadFileType.length() < 1) {
                        JavascriptHeader.uploadFileType = "image";
                    }
                    // Videos and "all" picks are uploaded as selected, without compression.
                    if ("video".equals(JavascriptHeader.uploadFileType) || "all".equals(JavascriptHeader.uploadFileType)) {
                        // 视频和全部
                        savePoto(mSelected2);
                    } else if ("image".equals(JavascriptHeader.uploadFileType)) {
                        // 图片
                        compressImageView(selectedPhotos);
                    }
                }
                break;
            // Return from the system location settings; GPS_PROVIDER is checked again because the
            // user may have left it off.
            case TAR_SystemPermissionsManger.REQUEST_CODE_LOCATION_SETTINGS:
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // GPS still off: the check prompt is shown again, which can lead back to this
                    // case.
                    TAR_SystemPermissionsManger.showCheckPermissions(this);
                }else{
                    //刷新当前位置信息
                    JavascriptInterface.getCurrentLocationInfo().refreshLocation();
                    // The page reload runs 2000 ms after the location refresh is requested, posted
                    // through dealHandler on the main thread.
                    dealHandler.postDelayed(() -> webviewMain.reload(),2000);
                }
        }
    }

    // MARK: 权限请求

    /**
     * 【方法说明】Request to multiple permissions
     * 备注说明：请求权限
     * 作用时机：进入MainActivity的时候
     */
    @AfterPermissionGranted(RC_CAMERA_AND_LOCATION)
    private void methodRequiresTwoPermission() {
        // Five permissions are requested together; once all are granted, EasyPermissions calls
        // this method again through @AfterPermissionGranted and only the log in the first branch
        // runs.
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            Log.e(TAG, "hasPermissions:");
        } else {
            // 第一次询问 弹出隐私政策
            if (SharedUtils.isFirstIn(this)) {
                // First launch only: a privacy dialog with a checkbox that must be ticked comes
                // before the system permission prompts.
                LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.permission_privacy, null);
                CheckBox box = layout.findViewById(R.id.privacy_check);
                TextView textView = layout.findViewById(R.id.tv_privacy);
                textView.setTypeface(Typeface.SANS_SERIF,Typeface.ITALIC);
                textView.setOnClickListener(v -> gotoPrivacy());
                // Declining finishes the activity without clearing the first-run flag, so the
                // dialog appears again on the next launch.
                dialog = new AlertDialog.Builder(this).setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setPositiveButton("同意", null).create();
                dialog.setTitle("权限提示");
                // Not cancelable, so back or a tap outside cannot skip the choice.
                dialog.setCancelable(false);
                dialog.setView(layout);
                dialog.show();
                // The positive listener is attached after show() because getButton returns the
                // button only once the dialog is shown, and a listener given to the builder would
                // close the dialog even with the box unticked; this way the dialog stays open
                // until the box is ticked.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((v)->{
                    if (box.isChecked()) {
                        dialog.dismiss();
                        // The flag is cleared only after agreement, so later launches go straight
                        // to requestPermissions.
                        SharedUtils.setFirstIn(this, false);
                        requestPermissions(perms);
                    } else {
                        ShowToast("请勾选隐私策略");
                    }
                });
            }else{
                // Not the first launch: the request goes out directly, and EasyPermissions shows
                // the rationale from requestPermissions when needed.
                requestPermissions(perms);
            }
            Log.e(TAG, "!hasPermissions:");
        }

    }

    /**
     * Opens the privacy policy page in whichever app handles ACTION_VIEW for web links.
     */
    private void gotoPrivacy() {
        Uri uri = Uri.parse("http://www.company.example/policy.html");
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(intent);
    }

    /**
     * Builds the EasyPermissions request with RC_CAMERA_AND_LOCATION, so the results come back to
     * the callbacks here and to methodRequiresTwoPermission.
     */
    private void requestPermissions(String[] perms){
        EasyPermissions.requestPermissions(
                new PermissionRequest.Builder(MainActivity.this, RC_CAMERA_AND_LOCATION, perms)
                        .setRationale(R.string.camera_and_location_rationale)
                        .setPositiveButtonText(R.string.rationale_ask_ok)
                        .setNegativeButtonText(R.string.rationale_ask_cancel)
                        .setTheme(R.style.my_fancy_style)
                        .build());

    }

    /**
     * 请求权限结果，成功的回调
     *
     * @param requestCode
     * @param perms
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Receives the granted subset and only logs it; the all-granted case is handled by the
        // annotated method.
        Log.e(TAG, "onPermissionsGranted:" + requestCode + ":" + perms);
    }

    /**
     * 请求权限结果，失败的回调
     *
     * @param requestCode
     * @param perms
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.e(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // The settings screen is offered only when the user chose not to be asked again for some
        // permission; its return lands in onActivityResult under DEFAULT_SETTINGS_REQ_CODE.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.e(TAG, "onRationaleAccepted:" + requestCode);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Log.e(TAG, "onRationaleAccepted:" + requestCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_claer:

                // Clears the WebView cache including disk files; the page on screen stays until it
                // is reloaded.
                webviewMain.clearCache(true);
                break;
            case R.id.button_reload:
                // Loads a fixed route under NETWORK_BURL rather than mainUrl, so this button opens
                // that page and not the start page.
                String url2 = URLManager.NETWORK_BURL + "/#/pages/work/tiaoban/TiaobanApplyList";
                webviewMain.loadUrl(url2);
                break;
        }
    }


    /**
     * 选择好照片后
     */
    private void compressImageView(final List<String> mImageList) {
        // Resets the success counter on the calling thread before the worker starts, so counts
        // from an earlier batch cannot carry over.
        index = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Drops paths from an earlier batch so the upload list holds only this batch's
                // files.
                if (mRuquestList.size() != 0) {
                    mRuquestList.clear();
                }

                // Images of 100 KB or less are returned without compression; results arrive one
                // file at a time through the listener below.
                Luban.with(MainActivity.this)
                        .load(mImageList)
                        .ignoreBy(100)                                  //多少 k 以下不要压缩
                        .setCompressListener(new OnCompressListener() { //设置回调

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(File file) {
                                // Counted before the file is opened, so a file that then fails to
                                // open still counts toward the batch total even though its path is
                                // not added.
                                index++;
                                // 压缩成功后调用，返回压缩后的图片文件

                                String filepath = file.getAbsolutePath();
                                // The stream only serves to log the file size through available();
                                // try-with-resources closes it.
                                try (FileInputStream fs = new FileInputStream(file)) {
                                    Log.d("==============", "============" + filepath + ";size=" + fs.available());
                                    mRuquestList.add(filepath);
                                    // Upload starts only when the number of successful
                                    // compressions equals the number of selected photos. For
                                    // example, with 3 photos, the 3rd onSuccess triggers savePoto.
                                    // A failed image goes to onError, which answers the page with
                                    // the error instead.
                                    if (selectedPhotos.size() == index) {
                                        savePoto(mRuquestList);
                                    }
                                    //全部压缩成功后进行网络请求
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // One failure sends the page success false with the error message; the
                            // batch is then never uploaded, because index only grows on success
                            // and cannot reach the selected count.
                            @Override
                            public void onError(Throwable e) {
                                // 当压缩过程出现问题时调用
                                evaluateJavascript("", e.getMessage());
                            }
                        }).launch();    //启动压缩
            }
        }).start();
    }

    /**
     * Uploads every path in one request and reports the outcome through evaluateJavascript(data,
     * msg), the same route that compression errors take.
     */
    private void savePoto(List<String> pathList) {
        // An upload URL supplied by the page is used first; when it is empty the default IMGUPLOAD
        // endpoint is used.
        String url = TAR_StringTool.isEmpty(JavascriptHeader.uploadImageUrl) ? URLManager.IMGUPLOAD : JavascriptHeader.uploadImageUrl;
        PublicNetworkRequest instance = PublicNetworkRequest.getInstance(this);
        instance.postUploadFile(url, pathList, new PublicNetworkRequest.OnDataReceiveListener() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e(getClass().getName(), "onError==" + e.getMessage());
                evaluateJavascript("", e.getMessage());
            }

            @Override
            public void onResponse(boolean isSuccess, String code, String msg, String data) {
                try {
                    // An empty body only shows a toast and sends nothing to the page.
                    if (data == null || data.trim().equals("")) {
                        Toast.makeText(MainActivity.this, "", Toast.LENGTH_LONG).show();
                    } else {
                        // The raw response body is passed on and parsed there as a JSON object; a
                        // body that does not parse throws into the catch below, which answers the
                        // page with the error instead.
                        evaluateJavascript(data, "正常");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // 返回内容不是JSON对象时，按出错回调
                    evaluateJavascript("", e.getMessage());
                }
            }
        });
    }

    // MARK: - js 回调，返回上传结果
    private void evaluateJavascript(String data, String msg) {
        // The error path passes empty data: its response flag is false, the server's answer's true.
        JSONObject obj = JSON.parseObject(data);

        // 拼接回调结果
        if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_openPictureLibrariesCallback)) {
            // Without a picture callback name the result is dropped and only a toast is shown.
            Toast.makeText(MainActivity.this, "回调方法为空", Toast.LENGTH_SHORT).show();
        } else {
            // Example: a server body {"url":"x"} gives success true, the message 正常 and that
            // object; the error path gives the exception message with no object.
            JavascriptResponse javascriptResponse = new JavascriptResponse(!data.isEmpty(), msg, obj);

            String joinedData = JSON.toJSONString(javascriptResponse);

            // 以转义后的字符串字面量传给JS，避免返回内容中的引号破坏脚本
            String jsCode = "javascript:" + JavascriptHeader.Macro_openPictureLibrariesCallback + "(" + JSON.toJSONString(joinedData) + ")";
            // Encoded twice like the scan callback, so the page function gets one JSON string.
            webviewMain.evaluateJavascript(jsCode, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.e("TAG", "onReceiveValue: " + s);
                }
            });

        }
    }


    // MARK: - 获取链接
    private void getAppLoginData() {
        JSONObject params = new JSONObject();
        PublicNetworkRequest instance = PublicNetworkRequest.getInstance(this);
        // Asks the server for the start URL; on success with a non-empty data.Url, that URL
        // replaces both the global WebViewLoadingUrl and mainUrl and is loaded at once.
        instance.GetAppLoginData(params, new PublicNetworkRequest.OnDataReceiveListener() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e(TAG, "onError: " + e.getMessage());
            }

            @Override
            public void onResponse(boolean isSuccess, String code, String msg, String data) {

                try {
                    if (isSuccess) {
                        // Expects a body shaped like {"data":{"Url":"..."}}; a missing data object
                        // or Url field throws and the catch below shows it as a toast.
                        String url = JSON.parseObject(data).getJSONObject("data").getString("Url");

                        // An empty Url keeps the current page.
                        if (url.length() > 0) {
                            // 赋值链接
                            URLManager.WebViewLoadingUrl = url;
                            MainActivity.this.mainUrl = url;

                            webviewMain.loadUrl(mainUrl);
                        }
                    } else {
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while reading the answer shows the exception message instead of
                    // changing the page.
                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // MARK: - 发送用户定位信息
    private void updateUserLocation() {



        //执行计时任务
        updateLocationTimer.schedule(new TimerTask() {
            // Runs on the Timer's background thread, first 10 s after scheduling and then every 10
            // s; the part that uses the network helper and the WebView is posted to
            // updateLocationHandler on the main thread.
            @Override
            public void run() {
                //在此处检测到达时间后执行代码
                if (JavascriptHeader.uploadLocationUrl.isEmpty()) {
                    // With no upload URL from the page this round is skipped; the check repeats
                    // each period, so reporting starts once the page sets the URL.
                    return;
                }
                boolean shouldReturn = false;
                CurrentLocationInfo currentLocationInfo = JavascriptInterface.getCurrentLocationInfo();
                // A location helper that exists but has not been started skips this round; a
                // missing helper also skips, because location then stays null.
                if (currentLocationInfo != null && !currentLocationInfo.isStarted(MainActivity.this)) {
                    shouldReturn = true;
                }

                AMapLocation location = null;
                if (currentLocationInfo != null) {
                    location = currentLocationInfo.getCurrentMapLocation();
                }
                // Only latitude, longitude and address are sent; they are read here on the Timer
                // thread and put into params.
                JSONObject params = new JSONObject();
                if (location == null) {
                    shouldReturn = true;
                } else {
                    params.put("latitude", location.getLatitude());
                    params.put("longitude", location.getLongitude());
                    params.put("address", location.getAddress());
                }
                // All skip conditions are collected in one flag and checked here, before anything
                // is posted.
                if (shouldReturn) {
                    return;
                }

                // The coordinates go to the server with the token, and to the page callback without it.
                updateLocationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Copied before params is handed to the request, so the page callback gets
                        // exactly the three fields set above, whatever the request does with
                        // params.
                        HashMap<String, Object> locationData = new HashMap<>(params);
                        PublicNetworkRequest instance = PublicNetworkRequest.getInstance(MainActivity.this);
                        // The server's answer is ignored, so the page hears about the location
                        // whether or not the upload succeeds.
                        instance.updateUserLocation(params, new PublicNetworkRequest.OnDataReceiveListener() {
                            @Override
                            public void onError(Call call, Exception e, int id) {

                            }

                            @Override
                            public void onResponse(boolean isSuccess, String code, String msg, String data) {


                            }
                        });
                        // 获取当前位置实时信息
                        if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_getCurrentLocationRealtimeInfoCallback)) {
                            // While no realtime-location callback name is set, this toast appears
                            // on every 10 s run.
                            Toast.makeText(MainActivity.this, "回调方法为空", Toast.LENGTH_SHORT).show();
                        } else {
                            // 成功调用
                            String joinedData = JSON.toJSONString(new JavascriptResponse(true, "成功", locationData));
                            // 以转义后的字符串字面量传给JS，避免地址中的引号破坏脚本
                            String jsCode = "javascript:" + JavascriptHeader.Macro_getCurrentLocationRealtimeInfoCallback + "(" + JSON.toJSONString(joinedData) + ")";
                            // The page gets a JavascriptResponse holding the three location fields
                            // as one JSON string.
                            webviewMain.evaluateJavascript(jsCode, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    Log.e("TAG", "onReceiveValue: " + s);
                                }
                            });

                        }
                    }
                });
            }
        }, 10000, 10000);
    }


    private void refreshNotificationData() {
        //执行计时任务
        refreshNotificationDataTimer.schedule(new TimerTask() {
            // Same schedule as the location timer: first run after 10 s, then every 10 s on the
            // Timer thread, with the request posted to the main thread.
            @Override
            public void run() {
                //在此处检测到达时间后执行代码
                JSONObject params = new JSONObject();

                // With an empty notification URL no request is sent this round; the check repeats
                // each period.
                if (JavascriptHeader.getNotificationDataUrl.isEmpty()) {
                    //获取通知数据的URL为空时不进行网络请求
                    return;
                }

                refreshNotificationDataHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PublicNetworkRequest instance = PublicNetworkRequest.getInstance(MainActivity.this);
                        // params is an empty object made on the Timer thread, so the request
                        // carries no fields from this class.
                        instance.getNotificationData(params, new PublicNetworkRequest.OnDataReceiveListener() {
                            @Override
                            public void onError(Call call, Exception e, int id) {

                            }

                            @Override
                            public void onResponse(boolean isSuccess, String code, String msg, String data) {
                                // Only success reaches the page, with the notification data of the
                                // server's answer.
                                if (isSuccess) {
                                    // 当有网络请求成功时
                                    // 调用回调JS
                                    if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_startListenNotificationDataCallback)) {
                                        // Shown on each successful poll while no callback name is
                                        // set.
                                        Toast.makeText(MainActivity.this, "回调方法为空", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // 成功调用
                                        String joinedData = JSON.toJSONString(new JavascriptResponse(true, "成功", JSON.parseObject(data).get("data")));
                                        // Only the data field of the server body goes to the page,
                                        // encoded twice so the function receives one JSON string.
                                        String jsCode = "javascript:" + JavascriptHeader.Macro_startListenNotificationDataCallback + "(" + JSON.toJSONString(joinedData) + ")";
                                        webviewMain.evaluateJavascript(jsCode, new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                Log.e("TAG", "onReceiveValue: " + s);
                                            }
                                        });
                                    }
                                }
                            }
                        });

                    }
                });
            }
        }, 10000, 10000);
    }

    //通知栏弹出

    // 记录程序是否在前台
    public static boolean isForeground = false;
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";

    /**
     * Wraps an empty Intent with request code 1; initNotify uses it as the first content intent,
     * and showIntentActivityNotify replaces it.
     */
    public PendingIntent getDefalutIntent(int flags) {
        return PendingIntent.getActivity(this, 1, new Intent(), flags);
    }


    /**
     * One builder shared by initNotify and showIntentActivityNotify; later calls change its fields
     * in place, so earlier settings persist.
     */
    NotificationCompat.Builder mBuilder;

    /**
     * Presets title, text, ticker, time, priority, vibration and small icon; it must run before
     * showIntentActivityNotify, which uses mBuilder.
     */
    private void initNotify() {
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("测试标题")
                .setContentText("测试内容")
                .setContentIntent(getDefalutIntent(Notification.FLAG_AUTO_CANCEL))    //通知被点击后的意图
                .setTicker("测试通知来啦")    //通知首次出现在通知栏，带上升动画效果的
                .setWhen(System.currentTimeMillis())        //通知产生的时间，会在通知信息里显示
                .setPriority(Notification.PRIORITY_DEFAULT)    //设置该通知优先级
                .setOngoing(false)        //不是正在进行的   true为正在进行   效果和.flag一样
                .setDefaults(Notification.DEFAULT_VIBRATE)    //使用默认振动效果
                .setSmallIcon(R.drawable.ic_launcher_foreground);//设置通知小ICON

    }

    /**
     * 通知展示
     */
    int notifyId = 100;

    /**
     * Adds auto-cancel and a PendingIntent back to this activity, then posts under notifyId 100,
     * so each call replaces the earlier notification rather than adding one; initNotify and
     * initService must have run first.
     */
    public void showIntentActivityNotify() {
        mBuilder.setAutoCancel(true)//点击后取消
                .setContentTitle("测试标题")
                .setContentText("点击跳转")
                .setTicker("点我");//通知首次出现在通知栏，带上升动画效果的

        //点击通知栏之后的意图
        Intent resultIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses this activity when it is already on top instead of stacking a new
        // instance.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT keeps the existing PendingIntent for request code 0 and replaces its
        // extras with this Intent's.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(notifyId, mBuilder.build());
    }

    public NotificationManager mNotificationManager;
    private void initService() {
        // Set once in onCreate; showIntentActivityNotify needs it.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }


    private void register(){
        // The isRegistered check stops a second register() call from registering this activity
        // twice.
        if (!EventBusClass.getInstance().isRegistered(this)) {
            EventBusClass.getInstance().register(this);
        }
        // The listener is stored under this activity's class, the same key unregister() uses to
        // remove it.
        EventBusClass.getInstance().setTaskNumberListener(this.getClass(), new EventBusClass.TaskNumberListener() {
            @Override
            public void taskNumber(String content, int taskNumber, Object obj) {
                // Only the notification-click message is handled; any other content is ignored.
                if ("通知栏点击跳转".equals(content)){
                    if (TAR_StringTool.isEmpty(JavascriptHeader.Macro_notificationClickJumpCallback)) {
                        Toast.makeText(MainActivity.this, "回调方法为空", Toast.LENGTH_SHORT).show();
                    } else {
                        HashMap<String, String> data1 = new HashMap<>();
                        // Sends the stored clickNotificationDataCallbackUrl to the page's
                        // notification-click callback, encoded twice like the other callbacks.
                        data1.put("callbackUrl", JavascriptHeader.clickNotificationDataCallbackUrl);
                        // 成功调用
                        String joinedData = JSON.toJSONString(new JavascriptResponse(true, "成功", data1));
                        String jsCode = "javascript:" + JavascriptHeader.Macro_notificationClickJumpCallback + "(" + JSON.toJSONString(joinedData) + ")";
                        webviewMain.evaluateJavascript(jsCode, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Log.e("TAG", "onReceiveValue: " + s);
                            }
                        });
                    }
                }
            }
        });
    }
    private void unregister() {
        // Removes the listener set in register(), using the same class key.
        EventBusClass.getInstance().removeTaskNumberListener(this.getClass());
    }




    /**
     * Short toast helper used by the back-key hint and the privacy checkbox check.
     */
    private void ShowToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
