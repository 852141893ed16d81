/*
 * Background thread that keeps the Bluetooth scanner running while
 * JavascriptHeader.NeedDoCallBack_getBluetoothInfo or startUploadLocationAndBleSwitch is set. It
 * loops every 400 ms while Bluetooth permissions stay granted. Each pass creates the scanner if
 * needed, switches the adapter on when it is off, prunes stale devices from GlobalData.BleList and
 * restarts the scan if it has stopped. Once a permission is missing, the thread shows a message,
 * requests permissions and ends.
 */
package com.DorriFen.huanwei_uniapp.Tasks;

import android.bluetooth.BluetoothAdapter;
import android.widget.Toast;

import com.DorriFen.huanwei_uniapp.Business.JavascriptHeader;
import com.DorriFen.huanwei_uniapp.Model.BluetoothInfoModel;
import com.DorriFen.huanwei_uniapp.utils.GlobalData;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

//后台任务 监听蓝牙以及定位的开关
public class ScanBlueTask extends Thread {
    public void set() {
    }

    //region 蓝牙

    //循环计数,超过20次清理一次过期的蓝牙信息
    private int times = 0;

    @Override
    public void run() {
        if (!BlueHelper.checkHaveBle()) {
            ShowToast("无蓝牙设备,无法上传!");
            return;
        }
        while (BlueHelper.checkBleRole()) {
            this.doTask();
            try {
                Thread.sleep(400);
            } catch (Exception e) {
            }
        }
        ShowToast("请打开蓝牙权限!");
        BlueHelper.showBleRoleApply();
    }

    private void doTask() {

        try {
            if (!JavascriptHeader.NeedDoCallBack_getBluetoothInfo && !JavascriptHeader.startUploadLocationAndBleSwitch) {
                return;
            }
            if (BlueHelper.initNewBle()) {
                try {
                    Thread.sleep(400);
                } catch (Exception e) {
                }
            }
            // When the adapter is off, this pass only asks to enable it and returns, so counting,
            // pruning and scanning wait for a later pass.
            if (BlueHelper.checkBleState() == BluetoothAdapter.STATE_OFF) {
                BlueHelper.openBle();
                return;
            }
            times++;
            //每20次循环清理一次蓝牙列表
            if (times > 20) {
                times = 0;
                //删除过期的蓝牙
                Iterator<Map.Entry<String, BluetoothInfoModel>> it = GlobalData.BleList.entrySet().iterator();
                Date now = new Date();
                synchronized (GlobalData.lockeBleList) {
                    while (it.hasNext()) {
                        Map.Entry<String, BluetoothInfoModel> item = it.next();
                        // 5分钟
                        if (now.getTime() - item.getValue().timer.getTime() > 5 * 60 * 1000) {
                            it.remove();
                        }
                    }
                }
            }
            if (!BlueHelper.checkBleIsScan()) {
                //未在扫描时开启扫描
                BlueHelper.startScanle();
            }
        } catch (Exception e) {
            System.out.println("ScanBlueTask错误" + e.getMessage());
        }
    }

    private static void ShowToast(String text)
    {
        if(GlobalData.mMainActivity != null){
            // run() executes on this worker thread, so the toast is posted to the UI thread, and
            // nothing is shown when no main activity is set.
            GlobalData.mMainActivity.runOnUiThread(()->{
                Toast.makeText(GlobalData.mMainActivity, text,Toast.LENGTH_SHORT).show();
            });
        }
    }
    //endregion
}
