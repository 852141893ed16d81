/*
 * Drives classic Bluetooth discovery and reports through two channels: each found device goes to
 * the onScanleDev callback with its RSSI, and scan and adapter events go to the Handler as message
 * codes. Init must run first. It fetches the default adapter and registers one receiver on the
 * application context for found, discovery-finished and adapter state broadcasts. Until Init has
 * found an adapter, startScanle does nothing and getIsScanle reports false.
 */
package com.DorriFen.huanwei_uniapp.utils.bleUtils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * 经典蓝牙扫描
 * 通过Handler反馈状态: 100 扫描开始(刷新中), 101 扫描结束, 98 蓝牙已打开, 99 蓝牙已关闭, 322 错误信息(obj为文字)
 */
public class Ble2_0Util {

    //扫描到设备的回调
    public interface onScanleDev {
        void findDev(BluetoothDevice device, short rssi);
    }

    private Activity mActivity;
    private Handler mHandler;
    private BluetoothAdapter mAdapter;
    private onScanleDev mOnScanleDev;

    public Ble2_0Util(Activity activity, Handler handler) {
        this.mActivity = activity;
        this.mHandler = handler;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A broadcast without an RSSI extra gives Short.MIN_VALUE, so -32768 marks an
                // unknown strength.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                // Devices found before setOnSCanleLisnter is called are dropped, not queued.
                if (device != null && mOnScanleDev != null) {
                    mOnScanleDev.findDev(device, rssi);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mHandler.sendEmptyMessage(101);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Intermediate states such as turning on or turning off send nothing; only the
                // final on (98) and off (99) states are reported.
                if (state == BluetoothAdapter.STATE_ON) {
                    mHandler.sendEmptyMessage(98);
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    mHandler.sendEmptyMessage(99);
                }
            }
        }
    };

    //初始化:获取蓝牙适配器并注册扫描广播
    public void Init() {
        // A null default adapter means the device has no Bluetooth; Init then reports 322 and
        // leaves mAdapter null, which makes every later call a no-op.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null) {
            mHandler.obtainMessage(322, "设备不支持蓝牙").sendToTarget();
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // 注册在Application上,界面重建后仍能收到扫描结果
        mActivity.getApplicationContext().registerReceiver(mReceiver, filter);
    }

    public void setOnSCanleLisnter(onScanleDev onScanleDev) {
        this.mOnScanleDev = onScanleDev;
    }

    //开始扫描
    public void startScanle() {
        if (mAdapter == null) {
            return;
        }
        if (!mAdapter.isEnabled()) {
            mHandler.obtainMessage(322, "蓝牙未打开").sendToTarget();
            return;
        }
        // A true result only means the scan began; the found devices follow through the callback,
        // and the end arrives later as 101 from the receiver.
        if (mAdapter.startDiscovery()) {
            mHandler.sendEmptyMessage(100);
        } else {
            mHandler.obtainMessage(322, "蓝牙扫描启动失败").sendToTarget();
        }
    }

    //是否正在扫描
    public boolean getIsScanle() {
        return mAdapter != null && mAdapter.isDiscovering();
    }
}
