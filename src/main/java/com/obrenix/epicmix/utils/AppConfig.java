/*
 * Reads settings from a properties file in the app's assets, trying config.properties first and
 * debug.properties if that fails to open or load. The file is read again on every lookup. The
 * string and boolean getters return the caller's default when no file loads or the key is absent.
 */
package com.obrenix.epicmix.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppConfig {
	public static final String KEY_DEBUG_MODE = "debug_mode";
	public static final String KEY_REQUEST_ERROR_ALERTS = "request_error_alerts";
	
	public static String getStringFromProperties(Context ctx, String key, String defaultValue) {
		String value = defaultValue;
		Properties properties = loadConfigOrBackupPropertiesFile(ctx);
		
		if (null == properties) {
			Log.d(AppConfig.class.getSimpleName(), "AppConfig: unable to load properties file");
		} else {
			// getProperty falls back to defaultValue when the key is missing, so a loaded file
			// without the key gives the same result as having no file at all.
			value = properties.getProperty(key, defaultValue);
		}
		
		return value;
	}
	
	public static Boolean getBooleanFromProperties(Context ctx, String key, Boolean defaultValue) {
		Boolean value = false;
		Properties properties = loadConfigOrBackupPropertiesFile(ctx);
		
		if (null == properties) {
			Log.d(AppConfig.class.getSimpleName(), "AppConfig: unable to load properties file");
			properties = loadFallbackPropertiesFile(ctx);
		}

		// parseBoolean gives true only for "true" in any case; other text such as "yes" or "1"
		// gives false, not the default. When a file loads, toString is called on defaultValue, so
		// it must be non-null.
		value = null == properties ? defaultValue : Boolean.parseBoolean(properties.getProperty(key, defaultValue.toString()));
		return value;
	}

	private static Properties loadConfigOrBackupPropertiesFile(Context ctx) {
		Properties properties = loadConfigPropertiesFile(ctx);
		
		if (null == properties) {
			properties = loadFallbackPropertiesFile(ctx);
		}
		
		return properties;
	}
	
	private static Properties loadConfigPropertiesFile(Context ctx) {
		Resources resources = ctx.getResources();
		AssetManager assets = resources.getAssets();
		Properties properties = null;
		
		try {
		    // A missing asset makes open throw an IOException, which is caught below so the method
		    // returns null.
		    InputStream inputStream = assets.open("config.properties");
		    properties = new Properties();
		    properties.load(inputStream);
		    inputStream.close();
		} catch (Resources.NotFoundException e) {
		    //file not found. Use default values
		    properties = null;
		} catch (IOException e) {
		    //error when reading config file, use default values
			properties = null;
		}
		
		return properties;
	}
	
	private static Properties loadFallbackPropertiesFile(Context ctx) {
		Resources resources = ctx.getResources();
		AssetManager assets = resources.getAssets();
		Properties properties = null;
		
		try {
		    InputStream inputStream = assets.open("debug.properties");
		    properties = new Properties();
		    properties.load(inputStream);
		    inputStream.close();
		} catch (Resources.NotFoundException e) {
		    //file not found. Use default values
		    properties = null;
		} catch (IOException e) {
		    //error when reading config file, use default values
			properties = null;
		}
		
		return properties;
	}
}
