package com.lorrazo.ba.util;

/**
 * A cancel. The message "ABORT" is a silent cancel.
 */
public class CtRuntimeCancelException extends CtRuntimeException {
	public CtRuntimeCancelException() {
		super((String)null);
	}
	public CtRuntimeCancelException(String message) {
		super(message);
	}
}
