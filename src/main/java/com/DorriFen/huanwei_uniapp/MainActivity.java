/*
 * Hosts the WebView that runs the web app. onCreate inflates the layout, applies WebView settings,
 * registers JavascriptInterface as AndroidNative, loads URLManager.WebViewLoadingUrl, then asks
 * for camera, location and storage permissions through EasyPermissions. Native screens opened by
 * the bridge report back in onActivityResult. Scan text is passed to openScanCodeCallback. Chosen
 * photos are compressed with Luban on a worker thread, uploaded through PublicNetworkRequest, and
 * the returned URLs are passed to openPictureLibrariesCallback. The compression callbacks share
 * index, selectedPhotos and mRuquestList to know when a batch is complete. The back key walks
 * WebView history before leaving.
 */
package com.DorriFen.huanwei_uniapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.DorriFen.huanwei_uniapp.Business.SafeWebViewClient.SafeWebViewClient;
import com.DorriFen.huanwei_uniapp.publics.PublicNetworkRequest;
import com.DorriFen.huanwei_uniapp.publics.URLManager;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks,
        EasyPermissions.RationaleCallbacks,View.OnClickListener{
    private final String TAG = getClass().getName();
    private final int RC_CAMERA_AND_LOCATION = 10000;


    //==============================webview============================================
     WebView webviewMain;
     Button button_claer;
     Button button_reload;
     String mainUrl;
    //==============================webview============================================



//=====================================图库相关=============================================
    private ArrayList<String> selectedPhotos = new ArrayList<>();
    /**
     * Compressed file paths collected for one upload, emptied at the start of each compression
     * run.
     */
    private ArrayList<String> mRuquestList = new ArrayList<>();
//=====================================图库相关=============================================

    //=====================================图库相关=============================================
    int index = 0;
//=====================================图库相关=============================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must be set before initWebView, which loads this URL.
        mainUrl =  URLManager.WebViewLoadingUrl;

        //页面视图加载
        findViewById();

        //初始化webview相关
        initWebView();

        //权限相关请求
        methodRequiresTwoPermission();
    }

    //==============================webview============================================
     private void findViewById() {
        // The int-argument call resolves to Activity.findViewById, not to this class's no-argument
        // method of the same name.
        webviewMain = findViewById(R.id.webview_main);

        button_claer = findViewById(R.id.button_claer);
        button_reload = findViewById(R.id.button_reload);

        button_claer.setOnClickListener(this);
        button_reload.setOnClickListener(this);

        // Settings are applied here, before initWebView loads the first page, so that page already
        // runs with JavaScript and DOM storage enabled.
        getSettings(webviewMain);
    }

    public boolean isMainThread() {
        Thread th = Thread.currentThread();//当前Activity运行在的线程

        if (Looper.getMainLooper().getThread() == th) {

            return true;
        } else {
            return false;
        }
    }

    //初始化加载的Url
     private void initWebView() {
        isMainThread();
        String url = mainUrl;

        webviewMain.setWebViewClient(new SafeWebViewClient());

        webviewMain.setWebChromeClient(new SafeWebChromeClient());
        // Page script reaches the bridge through the global object AndroidNative. This activity
        // serves as both the context and the activity.
        webviewMain.addJavascriptInterface(new com.DorriFen.huanwei_uniapp.JavascriptInterface(this,this, webviewMain), "AndroidNative");

        webviewMain.loadUrl(url);
    }



    //WebSettings属性设置
    private WebSettings getSettings(WebView mWebView) {
        WebSettings ws = mWebView.getSettings();
        if (ws == null) {
            Toast.makeText(this, "webSettings不能为空", Toast.LENGTH_SHORT);
            return null;
        }

        //支持下载、播放、定位、存储等功能(h5动画的启动开关)
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);

        //设置缓存模式
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);   //默认值是LOAD_DEFAULT

        //支持缓存
        ws.setAppCacheEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes for the application cache.
        ws.setAppCacheMaxSize(1024 * 1024 * 8); //8MB
        ws.setAppCachePath(this.getCacheDir().getAbsolutePath());

        //不保持登陆密码
        ws.setSavePassword(false);
        // 是否应该支持使用其屏幕缩放控件和手势缩放
        ws.setSupportZoom(true);
        // An empty string makes WebView fall back to its default user agent.
        ws.setUserAgentString("");

        // 启用或禁用访问文件数据
        ws.setAllowFileAccess(true);
        // File access stays on, but scripts in file: pages may not read other files or reach other
        // origins.
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);

        ws.setBuiltInZoomControls(true);

        return ws;
    }
    //==============================webview============================================



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through WebView history first. The switch to LOAD_CACHE_ELSE_NETWORK is not
        // reverted in this class, so later loads also prefer the cache.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            //是否可以后退
            if(webviewMain.canGoBack()){
                //后退时优先使用缓存
                webviewMain.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                //后退
                webviewMain.goBack();
                return true;
            }
        }
        // With no history left, the key gets default handling, which finishes the activity.
        return super.onKeyDown(keyCode, event);
    }





    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Passing results to EasyPermissions lets it call onPermissionsGranted or
        // onPermissionsDenied and rerun the @AfterPermissionGranted method.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }



    //获取扫码结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached on return from the settings screen that AppSettingsDialog opens in
        // onPermissionsDenied.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            //从应用权限设置页返回
            Toast.makeText(this, R.string.returned_from_app_settings_to_activity, Toast.LENGTH_SHORT).show();

        }
        else if(requestCode == 1000 && resultCode == RESULT_OK)
        {
            Bundle bundle = data.getExtras();
            // The scanner puts its text under "result". String.valueOf turns a missing value into
            // the text null, and JSON.toJSONString quotes and escapes it, so a quote inside the
            // scan text gets a backslash and the call stays valid script.
            if(bundle != null)
            {
                //扫码内容作为已转义的js字符串传入
                String strJs =  "javascript:openScanCodeCallback(" + JSON.toJSONString(String.valueOf(bundle.getString("result"))) + ")";
                webviewMain.evaluateJavascript(strJs, value -> {
                    Log.e("TAG", "onReceiveValue: " + value);
                });

            }
        }
        else if (requestCode == JavascriptInterface.REQUEST_CODE_CHOOSE_PHOTO_ALBUM && resultCode == RESULT_OK) {
            List<Uri> mSelectedUris = Matisse.obtainResult(data);
            List<String> mSelectedPaths = Matisse.obtainPathResult(data);
            for (Uri uri : mSelectedUris) {
                System.out.println(uri.getPath());
            }
            // Replaced rather than appended, so its size matches this batch, which the compression
            // callback compares against.
            selectedPhotos.clear();
            selectedPhotos.addAll(mSelectedPaths);

            //压缩后上传图片
            compressImageView( selectedPhotos);
        }

    }

    @AfterPermissionGranted(RC_CAMERA_AND_LOCATION)
    private void methodRequiresTwoPermission() {

        String[] perms = {android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            Log.e(TAG, "hasPermissions:");
        } else {
            // Do not have permissions, request them now
            Log.e(TAG, "!hasPermissions:");
            // The set is requested twice under the same code: first with only the rationale text,
            // then through requestPermissions with custom buttons and theme.
            EasyPermissions.requestPermissions(this, getString(R.string.camera_and_location_rationale),
                    RC_CAMERA_AND_LOCATION, perms);

            requestPermissions(perms);
        }
    }

    private void requestPermissions(String pers[]) {
        EasyPermissions.requestPermissions(
                new PermissionRequest.Builder(this, RC_CAMERA_AND_LOCATION, pers)
                        .setRationale(R.string.camera_and_location_rationale)
                        .setPositiveButtonText(R.string.rationale_ask_ok)
                        .setNegativeButtonText(R.string.rationale_ask_cancel)
                        .setTheme(R.style.my_fancy_style)
                        .build());
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.e(TAG, "onPermissionsGranted:" + requestCode + ":" + perms);

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.e(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Shown only when some permission was denied with "never ask again". Returning from
            // settings arrives in onActivityResult with DEFAULT_SETTINGS_REQ_CODE.
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.e(TAG, "onRationaleAccepted:" + requestCode);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Log.e(TAG, "onRationaleDenied:" + requestCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.button_claer:
            {
                // Passing true also deletes the disk cache, not just memory.
                webviewMain.clearCache(true);
                break;
            }
            case R.id.button_reload:
            {
                webviewMain.reload();
                break;
            }
        }
    }
//=====================================图库相关=============================================

    private void  compressImageView(final List<String> mImageList) {
        // Reset before the worker starts. It counts successful compressions in this batch.
        index = 0;
        // Compression runs on a new thread, so the file work stays off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Clearing inside the worker drops paths left from an earlier batch.
                if (mRuquestList.size() != 0) {
                    mRuquestList.clear();
                }
                Luban.with(MainActivity.this)
                        .load(mImageList)
                        .ignoreBy(100)
                        .setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(File file) {
                                // Upload starts when the count equals the batch size: with 3
                                // photos, the third success calls savePoto. A failed image goes to
                                // onError instead, so the count does not reach 3 and that batch is
                                // not uploaded.
                                index++;
                                String filePath = file.getAbsolutePath();
                                try (FileInputStream fs = new FileInputStream(file)) {
                                    // available() only serves to log the compressed size in bytes.
                                    Log.d("==============","============"+filePath+";size="+fs.available());
                                    mRuquestList.add(filePath);
                                    if (selectedPhotos.size() == index) {
                                        savePoto(mRuquestList);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }).launch();
            }
        }).start();
    }

    //*上传图片
    private void savePoto(final List<String> files) {
        String url = URLManager.IMGUPLOAD;

        PublicNetworkRequest.getInstance(this).postUploadFile(url, files, new PublicNetworkRequest.OnDataReceiveListener() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e(this.getClass().getName(), "onError==" + e.getMessage());
            }

            @Override
            public void onResponse(boolean isSuccess, String code, String msg, String data) {
                try {

                        // An empty body returns before the cleanup loop, so the compressed files
                        // remain.
                        if (null == data || data.trim().equals("")) {
                            Toast.makeText(MainActivity.this,"",Toast.LENGTH_LONG).show();
                            return;
                        }

                        JSONObject obj = JSON.parseObject(data);
                        // getBooleanValue yields false when "status" is missing, which takes the
                        // error branch.
                        boolean status = obj.getBooleanValue("status");
                        if(status)
                        {
                            // fileurls is passed as a quoted JSON string. If it is absent,
                            // toJSONString gives null and the callback receives null.
                            String strJs =  "javascript:openPictureLibrariesCallback(" + JSON.toJSONString( obj.getString("fileurls")) + ")";
                            webviewMain.evaluateJavascript(strJs, value -> {
                                Log.e("TAG", "onReceiveValue: " + value);
                            });
                        }
                        else
                        {
                            Toast.makeText(MainActivity.this,msg,Toast.LENGTH_SHORT).show();
                        }
                    //删除所有缓存图片
                    for (String flie:files) {
                        // Compressed copies are deleted whether or not the upload succeeded, and
                        // the delete result is ignored.
                        File mfile = new File(flie);
                        mfile.delete();
                    }
                } catch (Exception e) {
                    // Parse errors are printed and swallowed, and the page gets no callback.
                    e.printStackTrace();
                }
            }
        });
    }

}
