/*
 * Turns a notification-click broadcast into a BadgeModel event posted through the EventBusClass
 * singleton, so registered TaskNumberListener callbacks learn of the click through the event name.
 */
package com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.TAR_Foundation.TAR_NotificationManager.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.ThirdPartyWrapper.EventBusClass;

/**
 * 点击通知栏时发送事件
 */
public class NotificationClickReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationClickReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("", "onReceive: ");
        // 通知监听者通知栏被点击
        EventBusClass.getInstance().post(new EventBusClass.BadgeModel("通知栏点击跳转",0,null));
    }
}
