/*
 * Application-wide access point for login state: it lazily creates one AuthenticationController
 * and answers current-user, guest and logged-in questions through it, and it also reads the debug
 * flag from app properties and the installed version code.
 */
package com.obrenix.epicmix;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.controllers.AuthenticationController;
import com.obrenix.epicmix.utils.AppConfig;

public class EpicApplication extends Application {
	
	private AuthenticationController mAuthenticationController;

	/**
	 * Created on the first call and reused afterwards, so every caller going through this
	 * application shares the same controller.
	 */
	public AuthenticationController getAuthenticationController() {
		
		if (mAuthenticationController == null) {
			mAuthenticationController = new AuthenticationController(this);
		}
		
		return mAuthenticationController;
	}

	/**
	 * Returns null when the controller has no current user id; otherwise the user is loaded by
	 * that id.
	 */
	public User getCurrentUser() {
		
		User theUser = null;
		String theUserId = getAuthenticationController().getCurrentUserId();
		
		if (theUserId != null) {
			theUser = User.getById(this, theUserId);
		}
		
		return theUser;
	}

	public Boolean isGuest() {
		
		return getAuthenticationController().isGuest();
	}

	public Boolean isLoggedIn() {
		
		return getAuthenticationController().isLoggedIn();
	}
	
	public Boolean isDebugMode() {
		return AppConfig.getBooleanFromProperties(this, AppConfig.KEY_DEBUG_MODE, false);
	}
	
	/**
	 * Looks up its own package by a fixed name and yields 0 if that lookup fails.
	 */
	public int getVersionCode() {
		int theVersionCode = 0;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo("com.obrenix.epicmix", 0);
			theVersionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException nnfe) {
			nnfe.printStackTrace();
		}
		return theVersionCode;
	}
}
