/*
 * Unchecked exception carrying a message, a cause or both; EncryptUtil.getMd5 wraps digest
 * failures in it.
 */
package com.lorrazo.ba.util;

public class CtRuntimeException extends RuntimeException {
	public CtRuntimeException(String message) {
		super(message);
	}
	public CtRuntimeException(Throwable cause) {
		super(cause);
	}
	public CtRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
