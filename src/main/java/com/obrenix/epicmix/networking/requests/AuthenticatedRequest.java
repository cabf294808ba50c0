package com.obrenix.epicmix.networking.requests;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.controllers.AuthenticationController;
import com.obrenix.epicmix.networking.requests.listeners.AuthenticationListener;

import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Adds the session cookie and treats HTTP 400 as an expired session: one re-login, then the same
 * request runs again.
 */
public class AuthenticatedRequest extends Request implements AuthenticationListener {

	private Boolean mHasRetried = false;
	private static AuthenticationController authenticationController;
	private static Boolean isRetrying = false;

	public AuthenticatedRequest(Context context) {
		super(context);
	}

	public AuthenticatedRequest(Context context, String uri) {
		super(context, uri);
	}

	/**
	 * Subclasses return false to skip the re-login and go straight to the not-authorized
	 * broadcast.
	 */
	protected boolean shouldRetry() {
		return true;
	}

	@Override
	protected List<NameValuePair> getCookies() {

		List<NameValuePair> cookies = super.getCookies();

		String sessionID = AuthenticationController.getSessionToken(mContext, AuthenticationController.AUTHENTICATION_COOKIE_KEY);
		// No cookie is sent when the stored token is null or empty.
		if (!TextUtils.isEmpty(sessionID)) {
			cookies.add(new BasicNameValuePair(Config.SESSION_COOKIE_NAME, sessionID));
		}

		return cookies;
	}

	@Override
	protected void requestFinished(RequestResult result) {

		if (HttpURLConnection.HTTP_BAD_REQUEST == result.getResponseCode()) {

			// Listeners see the finish when the re-run request ends, or when signing in fails.
			// mHasRetried limits this to one re-login per request, so a second 400 falls through
			// to the broadcast.
			if (!mHasRetried && shouldRetry()) {
				mHasRetried = true;
				retrySignIn(mContext, this);
			} else {
				userFailedSignIn();
			}
		} else {
			super.requestFinished(result);
		}
	}

	// auth listener
	@Override
	public void dataRequestStarted() {
		reportStart();
	}

	@Override
	public void dataRequestFailed() {
		isRetrying = false;
		reportFailure("");
		reportFinish();
	}

	@Override
	public void dataRequestFinished() {
	}

	@Override
	protected void reportStart() {
		// Listeners already saw this request start; the re-login and the re-run continue it.
		if (!mHasRetried) {
			super.reportStart();
		}
	}

	@Override
	public void userDidSignIn(User user, String passType, String passNumber) {
		// the relogIn command will trigger the AuthenticationListener. When it
		// does, we need to re-fire our object request.
		isRetrying = false;
		this.startRemote();
	}

	@Override
	public void userFailedSignIn() {
		reportFinish();
		isRetrying = false;
		Intent intent = new Intent(AuthenticationController.NOT_AUTHORIZED);
		mContext.sendBroadcast(intent);
		return;
	}

	/**
	 * The controller is static and shared. Every waiting request is added as a listener, but only
	 * the first caller starts reLogIn while isRetrying is set.
	 */
	private static void retrySignIn(Context context, AuthenticatedRequest request) {
		if (authenticationController == null) {
			authenticationController = new AuthenticationController(context);
		}
		authenticationController.addListener(request);
		if (!isRetrying) {
			isRetrying = true;
			authenticationController.reLogIn();
		}
		return;
	}
}
