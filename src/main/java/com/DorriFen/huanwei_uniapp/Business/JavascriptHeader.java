package com.DorriFen.huanwei_uniapp.Business;

/*前端调用指令*/
public class JavascriptHeader {

    /*获取连接的蓝牙的回调*/
    public static String Macro_getBluetoothInfoCallback = "";

    /*获取本地App包列表*/
    public static final String Macro_getAppPackageInfo = "getAppPackageInfo";
    /*获取本地App包列表的回调*/
    public static String Macro_getAppPackageInfoCallback = "";

    /*手动进行app更新*/
    public static final String Macro_openAppStoreDownload = "openAppStoreDownload";
    /*回调JS接口*/
    public static String Macro_openAppStoreDownloadCallback = "";

    /*使用外部浏览器打开一个地址*/
    public static final String Macro_openExternalBrowser = "openExternalBrowser";
    /*回调JS接口*/
    public static String Macro_openExternalBrowserCallback = "";

    /*打开文件浏览器*/
    public static final String Macro_openFileBrowser = "openFileBrowser";
    /*回调JS接口*/
    public static String Macro_openFileBrowserCallback = "";

    /*获取当前定位信息*/
    public static final String Macro_getCurrentLocationInfo = "getCurrentLocationInfo";
    /*获取当前定位信息的回调*/
    public static String Macro_getCurrentLocationInfoCallback = "";

    /*启动内置导航*/
    public static final String Macro_openNavigation = "openNavigation";
    /*启动内置导航的回调*/
    public static String Macro_openNavigationCallback = "";

    /*打开扫码*/
    public static final String Macro_openScanCode = "openScanCode";
    /*打开扫码的回调*/
    public static String Macro_openScanCodeCallback = "";

    /*启动JPUSH*/
    public static final String Macro_initJpush = "initJpush";
    /*启动JPUSH的回调*/
    public static String Macro_initJpushCallback = "";

    /*获取手机Imei*/
    public static final String Macro_getImei = "getImei";
    /*获取手机Imei的回调*/
    public static String Macro_getImeiCallback = "";

    /*停止JPUSH*/
    public static final String Macro_stopJpush = "stopJpush";
    /*停止JPUSH的回调*/
    public static String Macro_stopJpushCallback = "";

    /*停止获取当前定位信息*/
    public static final String Macro_stopLocation = "stopLocation";
    /*停止获取当前定位信息回调*/
    public static String Macro_stopLocationCallback = "";

    /*启动定位信息*/
    public static final String Macro_startLocation = "startLocation";
    /*启动定位信息的回调*/
    public static String Macro_startLocationCallback = "";

    /*打开图片库*/
    public static final String Macro_openPictureLibraries = "openPictureLibraries";
    /*打开图片库的回调*/
    public static String Macro_openPictureLibrariesCallback = "";

    /*获取定位和蓝牙信息,并上报*/
    public static String Macro_getCurrentLocationAndBleRealtimeInfoCallback = "";

    /*开启实时获取定位和蓝牙信息*/
    public static String Macro_startUploadLocationAndBleCallback = "";
    /*开启实时获取定位和蓝牙服务器的URL*/
    public static String startUploadLocationAndBleUrl = "";
    /*是否开始获取蓝牙信息开关*/
    public static Boolean startUploadLocationAndBleSwitch = false;
    /*获取蓝牙接口是否进行回调*/
    public static Boolean NeedDoCallBack_getBluetoothInfo = false;
    /*停止实时获取定位和蓝牙信息*/
    public static String Macro_stopUploadLocationAndBleCallback = "";

    /*实时获取当前定位信息*/
    public static final String Macro_getCurrentLocationRealtimeInfo = "getCurrentLocationRealtimeInfo";
    /*获取当前定位信息的回调*/
    public static String Macro_getCurrentLocationRealtimeInfoCallback = "";

    /*上传定位信息的URL(Post提交)*/
    public static String uploadLocationUrl = "";
    /*上传文件的URL(Post提交)*/
    public static String uploadImageUrl = "";
    /*上传文件的类型(Get文件类型/附件类型（business/其他))*/
    public static String uploadFileType = "";

    /*监听通知栏的消息*/
    public static final String Macro_startListenNotificationData = "startListenNotificationData";
    /*监听通知栏的消息回调*/
    public static String Macro_startListenNotificationDataCallback = "";
    /*监听通知栏的消息地址*/
    public static String getNotificationDataUrl = "";

    /*通知栏点击跳转*/
    public static final String Macro_notificationClickJump = "notificationClickJump";
    /*通知栏点击跳转的回调*/
    public static String Macro_notificationClickJumpCallback = "notificationClickJumpCallback";
    /*点击通知回调的地址*/
    public static String clickNotificationDataCallbackUrl = "";

    /*停止监听通知栏的消息*/
    public static final String Macro_stopListenNotificationData = "stopListenNotificationData";
    /*停止监听通知栏的消息回调*/
    public static String Macro_stopListenNotificationDataCallback = "";

    /*判定蓝牙设备名称的正则*/
    public static String BleRegular = "^[Q][H]\\w+KJ$";
    /*判定蓝牙信号值*/
    public static Integer BleFaZhi[] = {-60, -90};
    /*蓝牙信息上报频率*/
    public static Integer BleRate = 60;

    /*接收登陆信息*/
    public static String setUserInfo = "";
    /*接收登陆信息回调地址*/
    public static String Macro_setUserInfoCallback = "";

}
