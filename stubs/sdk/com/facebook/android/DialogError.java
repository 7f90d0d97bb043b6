// Stand-in for the old Facebook SDK's sign-in dialog error (the local sign-in has no dialog and never raises it).
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
