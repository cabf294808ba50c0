package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.Config;

/**
 * User Pin Request
 */
public class UserPinsRequest extends AuthenticatedRequest {
	private User mUser;

	/**
	 * Create a new UserPins request
	 * @param context to perform request in
	 * @param user user to request pins for
	 */
	public UserPinsRequest(Context context, User user) {
		super(context);
		mUser = user;
		// A null user passes null params, so no userID is added to the URL. getUser then returns
		// null.
		setURI(Config.getEndpoint(context, "UserPins", mUser == null ? null : new String[] { "userID", user.getId() }));
		setTimeout(Config.getEndpointTimeout(context, "UserPins"));
	}

	/**
	 * User request was issued for
	 * @return mUser
	 */
	public User getUser() {
		return mUser;
	}
}
