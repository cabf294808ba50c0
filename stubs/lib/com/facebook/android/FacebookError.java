// Stand-in for Facebook's Android SDK error type (com.facebook.android), which can't be had here.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
