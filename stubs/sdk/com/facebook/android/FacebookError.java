// Stand-in for the old Facebook SDK's error: a failed request of the local sign-in.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
