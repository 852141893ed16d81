/*
 * Null-safe checks on an object's toString form.
 */
package com.bririvo.util;

/**
 * 用于对象的处理，有点像String Utils
 * 
 */
public class ObjKit {

	/**
	 * 是否有长度
	 */
	public static boolean hasLength(Object obj) {
		if (obj == null) {
			return false;
		}
		return !(obj.toString().length() <= 0);
	}

	/**
	 * 是否有文本
	 */
	public static boolean hasText(Object obj) {
		if (obj == null) {
			return false;
		}
		// Trimming first means "  " gives false here, while hasLength gives true.
		return !(obj.toString().trim().length() <= 0);
	}
}
