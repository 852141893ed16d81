package com.bririvo.activity.intf;

/**
 * 进度框显示接口；HttpKit 以请求编号显示和隐藏，id 相同的一对 start/stop 对应同一个进度框
 */
public interface ProcessBarIntf {

    void startLoading(int id);

    void startSubmit(int id);

    void stopLoadAndHide(int id);
}
