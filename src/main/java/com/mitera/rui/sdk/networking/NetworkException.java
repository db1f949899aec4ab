/*
 * Exception for networking failures; both constructors tag it with the fixed CATEGORY name before
 * passing the message, and any cause, to the base class.
 */
package com.mitera.rui.sdk.networking;

import com.mitera.rui.sdk.util.RUIException;

public class NetworkException extends RUIException {
	private static final long serialVersionUID = 3L;
	public static final String CATEGORY = "NetworkException";

	public NetworkException(final String message) {
		super(CATEGORY, message);
	}

	/**
	 * Used to wrap a lower-level failure, such as an IOException during a request, so the original
	 * cause stays attached.
	 */
	public NetworkException(final String message, final Throwable cause) {
		super(CATEGORY, message, cause);
	}
}
