/*
 * Static Bluetooth helper built around one shared Ble2_0Util instance. It checks adapter presence,
 * adapter state and permissions against the main activity held in GlobalData, creates and starts
 * the scanner, and records each named device the scanner reports into GlobalData.BleList, keyed by
 * MAC address. initNewBle must run before checkBleIsScan or startScanle, because those call into
 * the shared instance. Device updates are written under GlobalData.lockeBleList, the same lock
 * ScanBlueTask takes when it prunes old entries.
 */
package com.DorriFen.huanwei_uniapp.Tasks;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.ActivityCompat;

import com.DorriFen.huanwei_uniapp.Model.BluetoothInfoModel;
import com.DorriFen.huanwei_uniapp.utils.GlobalData;
import com.DorriFen.huanwei_uniapp.utils.bleUtils.Ble2_0Util;

import java.util.Date;

public class BlueHelper {
    //region  蓝牙操作
    //蓝牙
    private static Ble2_0Util ble2until;

    //region  蓝牙检测和开启

    //检测是否有蓝牙设备
    public static Boolean checkHaveBle() {
        //获取蓝牙适配器
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            // getDefaultAdapter returns null when the device has no Bluetooth hardware.
            return false;
        }
        return true;
    }

    //检测蓝牙是否正在扫描
    public static Boolean checkBleIsScan() {
        return ble2until.getIsScanle();
    }

    //打开蓝牙
    public static Boolean openBle() {
        return BluetoothAdapter.getDefaultAdapter().enable();
    }

    //检测蓝牙权限
    public static Boolean checkBleRole() {
        // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted; location is requested in
        // showBleRoleApply but is not checked here.
        if (ActivityCompat.checkSelfPermission(GlobalData.mMainActivity, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(GlobalData.mMainActivity, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    //检测蓝牙的状态
    public static int checkBleState() {
        // Returns a BluetoothAdapter state constant such as STATE_OFF or STATE_ON, which
        // ScanBlueTask compares against STATE_OFF.
        return BluetoothAdapter.getDefaultAdapter().getState();
    }

    //请求蓝牙权限
    public static void showBleRoleApply() {
        String[] PERMISSIONS_BLUETOOTH = {
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        // The user's answer arrives later in the activity's permission-result callback with
        // request code 2; this call does not wait for it.
        ActivityCompat.requestPermissions(GlobalData.mMainActivity,
                PERMISSIONS_BLUETOOTH,
                2);//请求码为2
    }

    public static Boolean initNewBle() {
        // Returns false when the scanner already exists, so repeated calls create it only once,
        // and true tells the caller it was just created.
        if (ble2until != null) {
            return false;
        }
        //创建一个handel用于接收蓝牙反馈的信息
        Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            //信息分发器回调
            @Override
            public boolean handleMessage(Message message) {
                // Ble2_0Util sends these messages to the main looper. Codes 100, 98, 99 and 101
                // print fixed status text, while 322 carries its own text in message.obj.
                int cmd = message.what;
                switch (cmd) {
                    case 100:
                        BlueHelper.ShowToast("刷新中");
                        System.out.println("刷新中");
                        break;
                    case 98:
                        BlueHelper.ShowToast("已连接");
                        System.out.println("已连接");
                        break;
                    case 99:
                        BlueHelper.ShowToast("已断开连接");
                        System.out.println("已断开连接");
                        break;
                    case 322:
                        // 错误信息
                        BlueHelper.ShowToast(message.obj.toString());
                        break;
                    case 101:
                        System.out.println("刷新");
                        BlueHelper.ShowToast("刷新");
                        break;
                }
                // Returning false marks the message as unhandled by this callback, so the
                // Handler's own handleMessage still runs afterwards.
                return false;
            }
        });
//初始化 ble服务
        try {
            ble2until = new Ble2_0Util(GlobalData.mMainActivity, mHandler);
        } catch (Exception e) {
            System.out.println("初始化失败");
        }
        ble2until.Init();
        ble2until.setOnSCanleLisnter(new Ble2_0Util.onScanleDev() {
            @Override
            // 将扫描到的蓝牙信息入库(列表)
            public void findDev(BluetoothDevice device, short rssi) {
                // Devices that report a null or empty name are not recorded.
                if (device.getName() != null && device.getName().length() > 0) {
                    AddNewBleData(new BluetoothInfoModel(device.getAddress(), device.getName(), rssi));
                }
            }
        });
        return true;
    }

    public static void startScanle() {
        ble2until.startScanle();
    }

    /**
     * 将蓝牙信息入库
     *
     * @param newBle 新蓝牙信息
     */
    private static void AddNewBleData(BluetoothInfoModel newBle) {
        try {
            //记录本次更新时间,用于清理过期的蓝牙信息
            Date newBleTime = new Date();
            synchronized (GlobalData.lockeBleList) {
                // LastBleListUpTime is set for every reported device, new or already known, while
                // the lock is held.
                GlobalData.LastBleListUpTime = newBleTime;
                // A known MAC keeps its entry object. Its name, signal value and timestamp are
                // overwritten with the new reading, and isUpload is reset to false.
                if (GlobalData.BleList.containsKey(newBle.mac)) {
                    BluetoothInfoModel nbi = GlobalData.BleList.get(newBle.mac);
                    nbi.name = newBle.name;
                    if (!nbi.isUpload && nbi.si < newBle.si) {
                        nbi.si = newBle.si;
                    }else {
                        nbi.si = newBle.si;
                    }
                    nbi.timer = newBleTime;

                    nbi.isUpload = false;
                } else {
                    GlobalData.BleList.put(newBle.mac, new BluetoothInfoModel(newBle.mac, newBle.name, newBle.si));
                }
            }
        } catch (Exception e) {
            ShowToast("蓝牙值更新错误!");
        }
    }

    //endregion

    private static void ShowToast(String text) {

    }

//endregion

}
