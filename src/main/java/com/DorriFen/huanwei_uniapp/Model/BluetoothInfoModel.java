/*
 * Holds one scanned device's latest reading next to a snapshot of what was last uploaded; the
 * constructor stamps timer with the creation time, and isUpload starts false.
 */
package com.DorriFen.huanwei_uniapp.Model;

import java.util.Date;

/**
 * 扫描到的蓝牙信息(列表中保存的记录)
 */
public class BluetoothInfoModel {
    public String mac;
    public String name;
    //信号强度
    public short si;
    //是否已上传
    public boolean isUpload = false;
    //最后一次扫描到的时间,用于过期清理
    public Date timer;

    //上次上传的时间和内容
    public Date upTimer;
    public short upSi;
    public String upMac;
    public String upName;

    public BluetoothInfoModel(String mac, String name, short si) {
        this.mac = mac;
        this.name = name;
        this.si = si;
        this.timer = new Date();
    }
}
