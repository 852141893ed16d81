/*
 * Reads telephony details through Android's TelephonyManager for a given Context, or for
 * AppConfig's static context through findPhoneInfo. Callers can fetch the line number, map the
 * subscriber ID's prefix to a carrier name, or get a multi-line dump of many telephony fields. A
 * static check also reports the OS API level.
 */
package com.bririvo.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bririvo.AppConfig;

/**
 * 用于描述当前的硬件信息，如：手机号、手机上的用户信息等
 * 
 */
public class DevicesInfo {

	private Context cxt;

	private TelephonyManager telephonyManager;

	/**
	 * Holds the subscriber ID from the latest getProvidersName call; nothing else in this class
	 * reads it.
	 */
	private String IMSI;

	public DevicesInfo(Context cxt) {
		this.cxt = cxt;
		telephonyManager = (TelephonyManager) cxt
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Builds a fresh instance on every call rather than caching one.
	 */
	public static DevicesInfo findPhoneInfo() {
		return new DevicesInfo(AppConfig.getStaticContext());
	}

	/**
	 * 获取当前的手机号
	 */
	public String getNativePhoneNumber() {
		return telephonyManager.getLine1Number();
	}

	/**
	 * 获取运营商的名称
	 */
	public String getProvidersName() {
		String ProvidersName = "N/A";
		// If getSubscriberId yields null, startsWith throws a NullPointerException, which the
		// catch swallows, so the method returns "N/A". A prefix matching none of the checks also
		// keeps "N/A".
		try {
			IMSI = telephonyManager.getSubscriberId();
			System.out.println(IMSI);
			// IMSI号前面3位460是国家，紧接着后面2位00 02是中国移动，01是中国联通，03是中国电信。
			if (IMSI.startsWith("46000")
					|| IMSI.startsWith("46002")) {
				ProvidersName = "中国移动";
			} else if (IMSI.startsWith("46001")) {
				ProvidersName = "中国联通";
			} else if (IMSI.startsWith("46003")) {
				ProvidersName = "中国电信";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ProvidersName;
	}

	/**
	 * 获取手机信息
	 */
	public String getPhoneInfo() {
		TelephonyManager tm = (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE);
		// Each field is prefixed with a newline, so the result starts with a line break and has
		// one field per line.
		String str = "";
        str += "\nDeviceId(IMEI) = " + tm.getDeviceId();
        str += "\nDeviceSoftwareVersion = " + tm.getDeviceSoftwareVersion(); 
        str += "\nLine1Number = " + tm.getLine1Number(); 
        str += "\nNetworkCountryIso = " + tm.getNetworkCountryIso(); 
        str += "\nNetworkOperator = " + tm.getNetworkOperator();
        str += "\nNetworkOperatorName = " + tm.getNetworkOperatorName(); 
        str += "\nNetworkType = " + tm.getNetworkType(); 
        str += "\nPhoneType = " + tm.getPhoneType(); 
        str += "\nSimCountryIso = " + tm.getSimCountryIso(); 
        str += "\nSimOperator = " + tm.getSimOperator(); 
        str += "\nSimOperatorName = " + tm.getSimOperatorName(); 
        str += "\nSimSerialNumber = " + tm.getSimSerialNumber(); 
        str += "\nSimState = " + tm.getSimState(); 
        str += "\nSubscriberId(IMSI) = " + tm.getSubscriberId(); 
        str += "\nVoiceMailNumber = " + tm.getVoiceMailNumber(); 
        return str;
	}
	
	/**
	 * True only on API levels below Honeycomb (11).
	 */
	public static boolean isSDK2(){
		return Build.VERSION.SDK_INT <Build.VERSION_CODES.HONEYCOMB;
	}
}
