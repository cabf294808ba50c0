/*
 * Request codes passed to startActivityForResult, plus the custom result code a sign-in flow
 * returns after a successful login.
 */
package com.obrenix.epicmix.activities;

public class ActivityResults {

	public final static int ACTIVITY_SIGNUP = 10;
	public final static int ACTIVITY_SIGNIN = 11;
	public final static int ACTIVITY_GUEST = 12;
	public final static int ACTIVITY_USER = 13;
	public final static int ACTIVITY_CTA = 14;
	
	public final static int RESULT_LOGGED_IN = 20;
}
