/*
 * Unchecked exception carrying a message, built directly or through the static exption factory.
 */
package com.bririvo.asserts;

public class AssertException extends RuntimeException {
	
	public static AssertException exption(String msg) {
		return new AssertException(msg);
	}
	
	public AssertException(String detailMessage) {
		super(detailMessage);
	}
}
