// Stand-in for the sign-in/posting service's error type (com.facebook.android), which can't be had
// here: an error the service reports.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
