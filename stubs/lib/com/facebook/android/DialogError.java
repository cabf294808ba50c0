// Stand-in for Facebook's Android SDK dialog error (com.facebook.android), which can't be had here.
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
