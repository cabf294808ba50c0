// Stand-in for Facebook's Android SDK sign-in (com.facebook.android), which can't be had here:
// authorize signs in at once with a token made on the spot, logout forgets it.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	private String mAccessToken;

	public Facebook(String appId) {
	}

	/**
	 * Unlike the SDK, which opens the Facebook app or a login dialog and answers later, this calls
	 * onComplete at once with a random token.
	 */
	public void authorize(Activity activity, DialogListener listener) {
		mAccessToken = UUID.randomUUID().toString();
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	/** Nothing is pending: authorize has already completed. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		mAccessToken = null;
		return "true";
	}
}
