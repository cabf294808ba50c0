/*
 * Sends the login ID and password as a POST to the "Login" endpoint and turns the HTTP response
 * into success or failure reports. The constructor sets the URI and timeout from Config. getMethod
 * and getPostData supply the method and body, and requestFinished sorts the result by status code.
 * On a 200 that carries a session token, the token is stored under the authentication cookie key
 * before success is reported.
 */
package com.obrenix.epicmix.networking.requests;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.controllers.AuthenticationController;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sign in request. Send username and password data to the service and wait
 * for a response.
 */
public class SignInRequest extends Request {
	/**
	 * Invalid Credentials error
	 */
	public static final String ERROR_INVALID_CREDENTIALS = ".networking.requests.SignInRequest.InvalidCredentials";

	/**
	 * Form field names the service reads; changing them breaks login.
	 */
	private static final String PARAM_USER = "loginID";
	private static final String PARAM_PASSWORD = "password";
	
	private static final String TAG = SignInRequest.class.getSimpleName();

	private String mUsername;
	private String mPassword;

	/**
	 * Create a new Sign In request
	 * @param context context
	 * @param username username for service
	 * @param password password associated with specified username
	 */
	public SignInRequest(Context context, String username, String password) {
		super(context);
		mUsername = username;
		mPassword = password;

		setURI(Config.getEndpoint(context, "Login"));
		setTimeout(Config.getEndpointTimeout(context, "Login"));
	}

	/**
	 * POST method
	 */
	@Override
	protected int getMethod() {
		return METHOD_POST;
	}

	@Override
	protected List<NameValuePair> getPostData() {
		List<NameValuePair> data = new ArrayList<NameValuePair>(2);
		data.add(new BasicNameValuePair(PARAM_USER, mUsername));
		data.add(new BasicNameValuePair(PARAM_PASSWORD, mPassword));

		return data;
	}

	@Override
	protected void requestFinished(RequestResult result) {
		// A 200 without a session token still counts as a failure, and the response body is passed
		// on as the error.
		if (HttpURLConnection.HTTP_OK == result.getResponseCode()) {
			String authToken = AuthenticationController.getSessionTokenFromResult(result);
			if (authToken == null) {
				reportFailure(result.getContent());
			} else {
				// The token is saved before success is reported.
				AuthenticationController.setSessionToken(mContext, authToken, AuthenticationController.AUTHENTICATION_COOKIE_KEY);
				reportSuccess(result.getContent());
			}
		} else if (HttpURLConnection.HTTP_BAD_REQUEST == result.getResponseCode()) {
			// A 400 reports the invalid-credentials constant instead of the response body.
			reportFailure(SignInRequest.ERROR_INVALID_CREDENTIALS);
		}
		else {
			Log.d(TAG, "SIGN IN FAILURE Response Code:" + result.getResponseCode());
			reportFailure(result.getContent());
		}
		
		// Reached on every branch, so finish always follows the single success or failure report.
		reportFinish();
	}
}
