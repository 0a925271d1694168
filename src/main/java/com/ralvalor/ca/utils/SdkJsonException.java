/*
 * Unchecked exception for JSON handling errors, built from a message and an optional cause.
 */
package com.ralvalor.ca.utils;

/**
 * json操作异常
 */
public class SdkJsonException extends RuntimeException {

	private static final long serialVersionUID = -4051778567054781546L;

	public SdkJsonException(String msg) {
		super(msg);
	}

	public SdkJsonException(String msg, Throwable e) {
		super(msg, e);
	}
}
