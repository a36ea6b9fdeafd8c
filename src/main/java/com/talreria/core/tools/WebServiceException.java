package com.talreria.core.tools;

import java.util.HashMap;

/**
 * Error reply of the content service: a plist map holding an "ErrorCode" key.
 */
public class WebServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public WebServiceException(HashMap<String, ?> errorData) {
		// A missing ErrorCode key shows as "ErrorCode null", followed by the whole map.
		super("ErrorCode " + errorData.get("ErrorCode") + ": " + errorData);
	}
}
