// Stand-in for the sign-in/posting service's dialog error (com.facebook.android), which can't be
// had here: the sign-in step could not be carried out.
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
