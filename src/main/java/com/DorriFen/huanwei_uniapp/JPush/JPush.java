/*
 * Static wrappers over the JPush SDK that start and stop push, read this device's registration ID
 * and bind an alias; each one hands the SDK the caller's application context rather than the given
 * Context itself.
 */
package com.DorriFen.huanwei_uniapp.JPush;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

/**
 * 极光推送 封装
 * H5 通过 initJpush / stopJpush 调用
 */
public class JPush {

    //开启推送(已停止时恢复)
    public static void init(Context context) {
        JPushInterface.init(context.getApplicationContext());
    }

    //设备的registrationID(init之前为空)
    public static String getRegistrationID(Context context) {
        return JPushInterface.getRegistrationID(context.getApplicationContext());
    }

    //以用户id为别名
    public static void setAlias(Context context, String alias) {
        JPushInterface.setAlias(context.getApplicationContext(), alias);
    }

    //停止推送，退出登录或解绑时调用
    public static void stopPush(Context context) {
        JPushInterface.stopPush(context.getApplicationContext());
    }
}
