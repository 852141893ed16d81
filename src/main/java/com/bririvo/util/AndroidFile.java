/*
 * Static helpers that read text from assets or raw resources and store values as strings in named
 * SharedPreferences. Serializable values are written as compact JSON and other values through
 * toString. The readers treat a missing key as "" and return an empty PathMap or list. Every
 * preference method uses AppConfig's static context, so that context must be available first.
 */
package com.bririvo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bririvo.AppConfig;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.lang.Streams;

public class AndroidFile {

	/**
	 * Returns null when the asset cannot be opened or read, after printing the stack trace. Bytes
	 * are decoded with the platform default charset.
	 */
	public static String getFromAssets(Context context, String fileName) {
		String Result = null;
		try {
			InputStream in = context.getResources().getAssets()
					.open(fileName);
			Result = new String(Streams.readBytesAndClose(in));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Result;
	}

	public static String getFromRaw(Context context,int resid) {
		String Result = null;
		try {
			InputStream in = context.getResources().openRawResource(resid);
			 Result = new String( Streams.readBytesAndClose(in));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Result;
	}
	public static void saveMap2Share(String key, Object value, String shareName) {
		SharedPreferences sp = AppConfig.getStaticContext().getSharedPreferences(shareName,
				0);
		// A String is Serializable, so "abc" is stored as the JSON text "\"abc\"", quotes
		// included. A null value fails both branches, and any existing entry stays unchanged.
		if (value instanceof Serializable) {

			sp.edit().putString(key,
					Json.toJson(value, JsonFormat.compact())).commit();

		} else {
           if(value!=null){
			sp.edit().putString(key, value.toString()).commit();
			}

		}
	}

	public static void removeFromShare(String key, String shareName) {
		SharedPreferences sp = AppConfig.getStaticContext().getSharedPreferences(shareName,
				0);
		// The key is removed only when its stored value is not empty. commit writes synchronously.
		if (!sp.getString(key, "").equals("")) {
			sp.edit().remove(key).commit();
		}
	}

	public static PathMap readMapFromShare(String key, String shareName) {

		String tempJson = readJsonFromShare(key, shareName);
		// An empty string stands for a missing key, giving an empty map instead of a parse of "".
		if (tempJson.equals("")) {
			return new PathMap();

		} else {
			return new PathMap(tempJson);
		}

	}

	public static List<Object> readListFromShare(String key, String shareName) {
		String tempJson = readJsonFromShare(key, shareName);
		if (tempJson.equals("")) {
			return new ArrayList<Object>();

		} else {

			return Json.fromJsonAsList(Object.class, tempJson);
		}

	}

	public static String readJsonFromShare(String key, String shareName) {
		return AppConfig.getStaticContext().getSharedPreferences(shareName, Context.MODE_PRIVATE)
				.getString(key, "");
	}
}
