/*
 * Posts caller-supplied form data, attaching the stored session token as a cookie when one exists.
 * When the response is a 200 with a token, it saves that token under the session cookie key, then
 * passes reporting on to the parent class.
 */
package com.obrenix.epicmix.networking.requests;

import android.content.Context;
import android.text.TextUtils;

import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.controllers.AuthenticationController;

import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sign Up post request.  Sends given post data with an existing session
 * cookie if it exists, and saves the session token from the response.
 */
public class SignUpPostRequest extends SimplePostRequest {

	public SignUpPostRequest(Context context) {
		super(context);
	}

	/**
	 * Turns off retries for this request.
	 */
	@Override
	protected boolean shouldRetry() {
		return false;
	}

	@Override
	protected List<NameValuePair> getCookies() {
		// Appends to the list the parent returns.
		List<NameValuePair> cookies = super.getCookies();
		String cookie = AuthenticationController.getSessionToken(mContext, AuthenticationController.SESSION_COOKIE_KEY);
		// A null or empty stored token adds no cookie.
		if (!TextUtils.isEmpty(cookie)) {
			cookies.add(new BasicNameValuePair(Config.SESSION_COOKIE_NAME, cookie));
		}

		return cookies;
	}

	@Override
	protected void requestFinished(RequestResult result) {
		if (HttpURLConnection.HTTP_OK == result.getResponseCode()) {
			String sessionToken = AuthenticationController.getSessionTokenFromResult(result);
			// Without a token in the response, the stored token is left unchanged.
			if (sessionToken != null) {
				AuthenticationController.setSessionToken(mContext, sessionToken, AuthenticationController.SESSION_COOKIE_KEY);
			}
		}

		// Runs for every status code, after any token is saved.
		super.requestFinished(result);
	}
}
