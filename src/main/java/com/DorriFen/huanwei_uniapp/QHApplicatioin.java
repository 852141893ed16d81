/*
 * Application subclass whose onCreate starts Bugly crash reporting once per process, before any
 * activity is created.
 */
package com.DorriFen.huanwei_uniapp;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;

public class QHApplicatioin extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        //初始化异常捕获工具bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }
}
