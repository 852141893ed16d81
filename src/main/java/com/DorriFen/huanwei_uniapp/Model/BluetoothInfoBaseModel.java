/*
 * Mutable record of one device's MAC, name and signal strength, filled in by init rather than by a
 * constructor.
 */
package com.DorriFen.huanwei_uniapp.Model;

/**
 * 返回给前端和服务器的蓝牙信息
 */
public class BluetoothInfoBaseModel {
    public String mac;
    public String name;
    public short si;

    public void init(String mac, String name, short si) {
        this.mac = mac;
        this.name = name;
        this.si = si;
    }
}
