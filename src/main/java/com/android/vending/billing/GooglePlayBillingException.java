package com.android.vending.billing;

/**
 * A failure of GooglePlayBilling, with a code that tells the failures apart (-101 to -108).
 */
public class GooglePlayBillingException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public GooglePlayBillingException(int code, String message) {
		this(code, message, null);
	}

	public GooglePlayBillingException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
}
