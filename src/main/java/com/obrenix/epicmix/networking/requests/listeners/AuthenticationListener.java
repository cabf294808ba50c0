package com.obrenix.epicmix.networking.requests.listeners;

import com.obrenix.epicmix.data.User;

/**
 * AuthenticationListener to listen for authentication callbacks
 */
public interface AuthenticationListener extends DataRequestListener {
	/**
	 * User has been signed in.  This is called after login and will send back an
	 * user object if fetch is successful
	 * @param user signed in
	 * @param passType type of the user's first pass, or "" if there is none
	 * @param passNumber number of the user's first pass, or "" if there is none
	 */
	public void userDidSignIn(User user, String passType, String passNumber);
	/**
	 * User has failed sign in.  This can be caused because of misc network errors
	 * or by caller, using bad credentials
	 */
	public void userFailedSignIn();
}
