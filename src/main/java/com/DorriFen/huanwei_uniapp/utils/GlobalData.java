package com.DorriFen.huanwei_uniapp.utils;

import android.webkit.WebView;

import com.DorriFen.huanwei_uniapp.Business.MainActivity;
import com.DorriFen.huanwei_uniapp.Model.BluetoothInfoModel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 全局数据
 */
public class GlobalData {
    //当前运行的主界面
    public static MainActivity mMainActivity;
    //主界面的WebView
    public static WebView mWebView;

    //扫描到的蓝牙列表 mac -> 蓝牙信息
    public static Map<String, BluetoothInfoModel> BleList = new HashMap<>();
    //蓝牙列表的锁
    public static final Object lockeBleList = new Object();
    //蓝牙列表最后更新时间(未扫描到任何蓝牙前为1970年)
    public static Date LastBleListUpTime = new Date(0);
}
