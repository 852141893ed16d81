package com.bririvo.asserts;

public class Asserts {
	
	/**
	 * 不能为NULL
	 * @param obj
	 * @param msg
	 */
	public static void notNull(Object obj, String msg){
		if(obj == null){
			throw AssertException.exption(msg);
		}
	}
	
	
}
