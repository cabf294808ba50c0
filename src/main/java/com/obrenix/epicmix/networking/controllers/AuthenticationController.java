/*
 * Signs users in and out, keeping the username, password, current user id, guest flag and cookie
 * tokens in one private SharedPreferences store. logIn saves the credentials and starts a
 * SignInRequest whose callbacks come back here. On success the user from the response becomes the
 * current user and listeners get the first pass's type and number. A failure either clears the
 * session through logOut or reports a failed request. Static helpers let other code read and write
 * the stored tokens without a controller instance.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.RequestResult;
import com.obrenix.epicmix.networking.requests.SignInRequest;
import com.obrenix.epicmix.networking.requests.listeners.AuthenticationListener;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthenticationController extends BaseController implements RequestListener {

	private static final String TAG = AuthenticationController.class.getSimpleName();

	// Constants
	private static String AUTHORIZATION_STORE = "com.obrenix.epicmix.store.authorization";
	private static String USERNAME_KEY =  "USERNAME_KEY";
	private static String PASSWORD_KEY = "PASSWORD_KEY";
    private static String CURRENT_USER_ID_KEY = "USER_ID";
    /**
     * Public so callers can pass them as the cookieKey argument of setSessionToken and
     * getSessionToken.
     */
    public static String SESSION_COOKIE_KEY = "SESSION_COOKIE_KEY";
    public static String AUTHENTICATION_COOKIE_KEY = "AUTHENTICATION_COOKIE_KEY";
    private static String IS_GUEST_KEY = "IS_GUEST_KEY";

    public static final String NOT_AUTHORIZED = "com.obrenix.epicmix.not.authorized";

	// Members

	//
	// Listeners that are kept posted on sign-in events.
	//
	protected Set<AuthenticationListener> mListeners = new HashSet<AuthenticationListener>();

	public AuthenticationController(Context context) {
		super(context);
	}

	public void addListener(AuthenticationListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(AuthenticationListener listener) {
		mListeners.remove(listener);
	}

	public void removeAllListeners() {
		mListeners.clear();
	}

    // Starts a sign-in request, or tells the listeners that sign-in failed when credentials are missing.
    private SignInRequest doLogIn(String username, String password) {

        // Missing credentials, as on a reLogIn before any logIn, are reported to listeners at once
        // and no request is made.
        if (username==null || password==null) {
            for (AuthenticationListener listener : mListeners) {
                listener.userFailedSignIn();
            }
            return null;
        }

        SignInRequest request = new SignInRequest(getContext(), username, password);
        request.startRemote(this);
        return request;
    }

    public SignInRequest reLogIn() {
        SharedPreferences prefs = getAuthenticationPreferences(getContext());
        String username = prefs.getString(USERNAME_KEY, null);
        String password = prefs.getString(PASSWORD_KEY, null);
        // Replays the credentials saved by the last logIn; logOut removes the password, so after
        // it this fails without a request until logIn is called again.
        return doLogIn(username, password);
    }

	public SignInRequest logIn(String username, String password) {

		SharedPreferences prefs = getAuthenticationPreferences(getContext());

		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Credentials are stored before the request starts; requestDidFail leaves them in place,
		// while a response that yields no user clears the password through logOut.
		prefsEditor.putString(USERNAME_KEY, username);
		prefsEditor.putString(PASSWORD_KEY, password);
		prefsEditor.commit();

        return doLogIn(username, password);
	}

    /**
     * Only sets the guest flag; no request is made and listeners are not told, yet isLoggedIn then
     * returns true.
     */
    public void logInAsGuest() {
        SharedPreferences prefs = getAuthenticationPreferences(getContext());
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(IS_GUEST_KEY, true);
        prefsEditor.commit();
    }

    public void logOut() {
        Context context = getContext();

        SharedPreferences prefs = getAuthenticationPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The username is kept while the password, user id, guest flag and both cookies go, so
        // getUserEmail still answers after logging out.
        prefsEditor.remove(IS_GUEST_KEY);
        prefsEditor.remove(PASSWORD_KEY);
        prefsEditor.remove(CURRENT_USER_ID_KEY);
        prefsEditor.remove(AUTHENTICATION_COOKIE_KEY);
        prefsEditor.remove(SESSION_COOKIE_KEY);
        prefsEditor.commit();

        // Every throttle is reset along with the stored session.
        Throttle.resetAllThrottles(context);
    }

	@Override
	public void requestDidSucceed(Request r, JSONObject response) {
        // handle the token and user info

        Context context = getContext();
        boolean success = false;

        User user = null;

        if (response != null) {
            // set the user ID as the current user
            user = User.createOrUpdate(context, response);
            if (user!=null) {

                // store current user ID
                SharedPreferences prefs = getAuthenticationPreferences(context);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString(CURRENT_USER_ID_KEY, user.getId());
                prefsEditor.commit();

                success = true;
            }
        }

        if (success) {
            // notify our listeners
            String passType = "";
            String passNumber = "";
            // Only the first entry of "passes" is read; with no passes both values stay empty
            // strings.
            JSONArray passes = response.optJSONArray("passes");
            if (passes!=null && passes.length()>0) {
                JSONObject pass = passes.optJSONObject(0);
                passType = pass.optString("passType", "");
                passNumber = pass.optString("passNumber", "");
            }

            for (AuthenticationListener listener : mListeners) {
                listener.userDidSignIn(user, passType, passNumber);
            }
        } else {
            // A response that yields no user clears the stored session before listeners hear of
            // the failure.
            logOut();

            for (AuthenticationListener listener : mListeners) {
                listener.userFailedSignIn();
            }
        }
	}

	@Override
	public void requestDidFail(Request request, String exception) {
		Log.d(TAG, "SIGN IN EXCEPTION: " + exception);
		//
		// If we failed with an invalid credentials, notify listeners so we can tell them
		// to notify the user.
		// Otherwise, notify that we failed.
		//
		if (SignInRequest.ERROR_INVALID_CREDENTIALS.equals(exception)) {

			for (AuthenticationListener listener : mListeners) {
				listener.userFailedSignIn();
			}
		} else {
			for (AuthenticationListener listener : mListeners) {
				listener.dataRequestFailed();
			}
		}
	}

	@Override
	public void requestDidStart() {
		for (AuthenticationListener listener : mListeners) {
			listener.dataRequestStarted();
		}
	}

	@Override
	public void requestDidFinish() {
		for (AuthenticationListener listener : mListeners) {
			listener.dataRequestFinished();
		}
        // Listeners are cleared after each request, so they must be added again before the next
        // sign-in.
        removeAllListeners();
	}

    public boolean isGuest() {
        return getAuthenticationPreferences(getContext()).getBoolean(IS_GUEST_KEY, false);
    }

	public boolean isLoggedIn() {
        // A guest counts as logged in even with no authentication cookie; otherwise a non-empty
        // value under AUTHENTICATION_COOKIE_KEY is required.
        return isGuest() || !TextUtils.isEmpty(getSessionToken(getContext(), AUTHENTICATION_COOKIE_KEY));
	}

    public String getCurrentUserId() {
        return getAuthenticationPreferences(getContext()).getString(CURRENT_USER_ID_KEY, null);
    }

	public static String getUserEmail(Context context) {
        SharedPreferences prefs = getAuthenticationPreferences(context);
        return prefs.getString(USERNAME_KEY, null);
    }

    public static String getUserPassword(Context context) {
        SharedPreferences prefs = getAuthenticationPreferences(context);
        return prefs.getString(PASSWORD_KEY, null);
    }

    private static SharedPreferences getAuthenticationPreferences(Context context) {
        return context.getSharedPreferences(AUTHORIZATION_STORE, Context.MODE_PRIVATE);
    }

    public static void setSessionToken(Context context, String sessionToken, String cookieKey) {
        SharedPreferences prefs = getAuthenticationPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Storing any token ends guest mode.
        prefsEditor.remove(IS_GUEST_KEY);
        prefsEditor.putString(cookieKey, sessionToken);
        prefsEditor.commit();
    }

    public static String getSessionToken(Context context, String cookieKey) {
        SharedPreferences prefs = getAuthenticationPreferences(context);
        return prefs.getString(cookieKey, null);
    }

    public static String getSessionTokenFromResult(RequestResult result) {
        String sessionToken = null;
        Map<String, List<String>> headers = result.getHeaders();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String key = header.getKey();
            // Header names are compared in lower case and null names are skipped, so Set-Cookie is
            // read whatever its capitalisation.
            if (key != null && "set-cookie".equals(key.toLowerCase())) {
                for (String cookie : header.getValue()) {
                    // A cookie may come without attributes after the value.
                    int attributesStart = cookie.indexOf(";");
                    if (attributesStart >= 0) {
                        // For example, name=abc; Path=/ is cut to name=abc, and if name equals
                        // Config.SESSION_COOKIE_NAME the token becomes abc.
                        cookie = cookie.substring(0, attributesStart);
                    }
                    // A cookie with no "=" has no value and is skipped.
                    if (cookie.indexOf("=") < 0) {
                        continue;
                    }
                    String cookieName = cookie.substring(0, cookie.indexOf("="));
                    // If several cookies match, the last one read wins; with none the method
                    // returns null.
                    if (Config.SESSION_COOKIE_NAME.equals(cookieName))
                        sessionToken = cookie.substring(cookie.indexOf("=") + 1, cookie.length());
                }
            }
        }

        return sessionToken;
    }

}
