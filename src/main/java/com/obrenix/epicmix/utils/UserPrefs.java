/*
 * Stores user settings in the app's default SharedPreferences through typed get/set helpers, plus
 * two named settings: the selected resort ID and a flag for a previous install. Every setter
 * writes with commit before it returns.
 */
package com.obrenix.epicmix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.User;

/**
 * this class provides methods for reading and writing user preferences
 *
 */
public class UserPrefs {
	/**
	 * These are the stored key names; renaming one makes values saved under the old name
	 * unreadable.
	 */
	public static final String KEY_INSTALLED = "installed";
	public static final String KEY_SELECTED_RESORT_ID = "selected_resort_id";
	
	/**
	 * A value of 0 means no saved choice. The ID then falls back to the current user's current
	 * resort, and stays 0 when there is no user or no resort. The fallback is not written back, so
	 * it is worked out again on every call.
	 */
	public static int getSelectedResortId(Context ctx) {
		int id = getIntValue(ctx, KEY_SELECTED_RESORT_ID, 0);
		
		if (0 == id) {
			EpicApplication app = (EpicApplication) ctx.getApplicationContext();
			User user = app.getCurrentUser();

			if (null != user) {
				Resort resort = user.getCurrentResort();
				
				if (null != resort) {
					id = resort.getId();
				}
			}
		}
		
		return id;
	}
	
	public static void setSelectedResortId(Context ctx, int value) {
		setIntValue(ctx, KEY_SELECTED_RESORT_ID, value);
	}
	
	public static Boolean getWasPreviouslyInstalled(Context ctx) {
		return getBoolValue(ctx, KEY_INSTALLED, false);
	}
	
	public static void setWasPreviouslyInstalled(Context ctx, Boolean value) {
		setBoolValue(ctx, KEY_INSTALLED, value);
	}
	
	/**
	 * A missing key reads as an empty string rather than null.
	 */
	public static String getStringValue(Context ctx, String key) {
		return getStringValue(ctx, key, "");
	}

	public static String getStringValue(Context ctx, String key, String defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString(key, defaultValue);
	}

	public static void setStringValue(Context ctx, String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(key, value);
		// commit writes to storage on the calling thread and blocks until done; its success result
		// is ignored.
		prefsEditor.commit();
	}
	
	public static int getIntValue(Context ctx, String key, int defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// getInt throws ClassCastException if the key holds a value of another type.
		return prefs.getInt(key, defaultValue);
	}
	
	public static void setIntValue(Context ctx, String key, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt(key, value);
		prefsEditor.commit();
	}
	
	public static Boolean getBoolValue(Context ctx, String key, Boolean defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The Boolean default is unboxed, so a null default throws.
		return prefs.getBoolean(key, defaultValue);
	}
	
	public static void setBoolValue(Context ctx, String key, Boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(key, value);
		prefsEditor.commit();
	}
}
