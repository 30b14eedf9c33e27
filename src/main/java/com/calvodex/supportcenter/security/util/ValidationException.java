package com.calvodex.supportcenter.security.util;

/**
 * A settings value was rejected; the error code is the message key to show.
 */
public class ValidationException extends Exception {

	private final String errorCode;

	public ValidationException(String errorCode) {
		super(errorCode);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
