/*
 * Keeps the server configuration in a private SharedPreferences store: endpoint URLs with
 * per-endpoint expiry and timeout, season info, mandatory-update info and default values. Until a
 * config has been saved, a bundled JSON copy from raw resources is loaded instead. Most public
 * getters first call preloadIfNeeded, which caches the preloaded flag and mandatory version in
 * statics on first use and reloads the bundled copy when nothing was preloaded or the recorded
 * install version is below 14. saveConfig replaces the stored values as a whole. Expiry and
 * timeout are stored in minutes and seconds and returned in milliseconds using Throttle's
 * constants.
 */
package com.obrenix.epicmix.networking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.utils.StringUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {

  private static final String TAG = Config.class.getSimpleName();

  /**
   * Endpoint names, formatted into store keys by getEndpointKey and its siblings; a name must
   * match an entry under the config's Endpoints object, or getEndpoint returns null for it.
   */
  public static final String KEY_AUTHENTICATE = "Login";
  public static final String KEY_SIGN_UP_IS_GENERIC = "SignUpIsGeneric";
  public static final String KEY_SIGN_UP_VERIFY_GENERIC = "SignUpVerifyGeneric";
  public static final String KEY_SIGN_UP_VERIFY_NON_GENERIC = "SignUpVerifyNonGeneric";
  public static final String KEY_SIGN_UP_PERSONAL_INFO = "SignUpPersonalInfo";
  public static final String KEY_SIGN_UP_CREATE_ACCOUNT = "SignUpCreateAccount";
  public static final String KEY_SIGN_UP_CHECK_EMAIL = "SignUpCheckEmail";

  public static final String KEY_USER_PINS = "UserPins";
  public static final String KEY_USER_STATS = "UserStats";
  public static final String KEY_PINS = "AllPins";
  public static final String KEY_TERMS = "Terms";
  public static final String KEY_FAQ = "FAQs";
  public static final String KEY_PRIVACY = "Privacy";
  public static final String KEY_PHOTOS = "Photos";
  public static final String KEY_ALBUMS = "PhotoAlbums";
  public static final String KEY_DELETE_PHOTO = "PhotoDelete";
  public static final String KEY_PHOTO_CAPTION = "UpdatePhotoCaption";
  public static final String KEY_PROMOTIONS = "Promotions";

  public static final String KEY_FRIENDS = "Friends";
  public static final String KEY_CONFIG = "ServerConfig";

  public static final String KEY_ACTIVITY_FEED_USER = "UserActivities";
  public static final String KEY_ACTIVITY_FEED_FAMILY = "FamilyActivities";
  public static final String KEY_ACTIVITY_FEED_FRIENDS = "FriendActivities";
  public static final String KEY_ACTIVITY_FEED_FRIENDS_AND_FAMILY = "FriendAndFamilyActivities";

  public static final String KEY_GROUP_MEMBERS = "GroupMembers";
  public static final String KEY_GROUP_STATS = "GroupSeasonStats";
  public static final String KEY_GROUP_PINS = "GroupPins";
  public static final String KEY_MOUNTAINS = "Mountains";
  public static final String KEY_MOUNTAIN_LIFTS = "MountainLifts";
  public static final String KEY_MOUNTAIN_TERRAIN = "MountainTrails";

  public static final String KEY_ROAD_CONDITIONS = "RoadConditions";
  public static final String KEY_WEATHER = "Weather";
  public static final String KEY_MOUNTAIN_CAMERAS = "MountainCameras";

  public static final String KEY_SHARE_HAS_TWITTER = "SharingHasTwitter";
  public static final String KEY_SHARE_TWITTER_PIN = "SharingPostPinToTwitter";
  public static final String KEY_SHARE_TWITTER_EARNED_PIN_MESSAGE = "SharingTwitterEarnedPinMessage";
  public static final String KEY_SHARE_TWITTER_PHOTO = "SharingPostPhotoToTwitter";
  public static final String KEY_SHARE_TWITTER_PIN_MESSAGE = "SharingTwitterPinMessage";
  public static final String KEY_SHARE_PHOTO_MESSAGE = "SharingPhotoMessage";
  public static final String KEY_SHARE_HAS_FACEBOOK = "SharingHasFacebook";
  public static final String KEY_SHARE_FACEBOOK_PIN = "SharingPostPinToFacebook";
  public static final String KEY_SHARE_FACEBOOK_EARNED_PIN = "SharingPostEarnedPinToFacebook";
  public static final String KEY_SHARE_FACEBOOK_PHOTO = "SharingPostPhotoToFacebook";
  public static final String KEY_SHARE_EMAIL_PIN_MESSAGE = "SharingEmailPinMessage";
  public static final String KEY_SHARE_EMAIL_EARNED_PIN_MESSAGE = "SharingEmailEarnedPinMessage";
  public static final String KEY_SHARE_EMAIL_PHOTO_MESSAGE = "SharingEmailPhotoMessage";

  public static final String KEY_SETTINGS_GET = "SettingsGet";
  public static final String KEY_SETTINGS_POST = "SettingsPost";

  public static final String PARAM_DEVICE_TYPE = "deviceType";
  public static final String PARAM_PROFILE_ASSET_ID = "profileAssetId";
  public static final String PARAM_VALUE_DEVICE_TYPE = "android";
  public static final String PARAM_USER_ID = "userID";
  public static final String PARAM_GROUP_ID = "groupID";

  private static final String JSON_KEY_ENDPOINTS = "Endpoints";
  private static final String JSON_KEY_SEASON = "Season";
  private static final String JSON_KEY_UPDATE = "Update";
  private static final String JSON_KEY_DEFAULT_VALUES = "DefaultValues";

  public static final String SESSION_COOKIE_NAME = "ASP.NET_SessionId";
  public static final String BROADCAST_NETWORK_ACTIVITY_START = ".networking.broadcast.netowrk.start";
  public static final String BROADCAST_NETWORK_ACTIVITY_END = ".networking.broadcast.netowrk.end";

// Endpoints
  private static final String JSON_KEY_CONTENT = "Content";
  /**
   * JSON field names read from each endpoint object, matched exactly as spelled; optInt yields 0
   * for an absent field, which the getters treat as use the default.
   */
  private static final String JSON_KEY_THROTTLE = "ExipreMinutes";
  private static final String JSON_KEY_TIMEOUT = "TimeoutSeconds";

// Season
  private static final String JSON_KEY_YEAR = "Year";
  private static final String JSON_KEY_TIME_TAG_ID = "TimeTagID";
  private static final String JSON_KEY_DESCRIPTION = "Description";

// Update
  private static final String JSON_KEY_VERSION = "AndroidVersion";
  private static final String JSON_KEY_MESSAGE = "AndroidMessage";
  private static final String JSON_KEY_LINK = "AndroidLink";

  private static String CONFIG_STORE = "com.obrenix.epicmix.store.config";
  private static String CONFIG_KEY_CONFIG_INSTALL_VERSION = "ConfigInstallVersion";
  private static final String CONFIG_KEY_PRELOADED = "com.obrenix.epicmix.config.isPreloaded";
  /**
   * The %s is filled with the endpoint name, so "Login" becomes the key
   * com.obrenix.epicmix.config.endpoint.Login.content.
   */
  private static final String CONFIG_KEY_ENDPOINT = "com.obrenix.epicmix.config.endpoint.%s.content";
  private static final String CONFIG_KEY_ENDPOINT_THROTTLE = "com.obrenix.epicmix.config.endpoint.%s.expireMinutes";
  private static final String CONFIG_KEY_ENDPOINT_TIMEOUT = "com.obrenix.epicmix.config.endpoint.%s.timeoutSeconds";

  private static final String CONFIG_KEY_SEASON_YEAR = "com.obrenix.epicmix.config.season.year";
  private static final String CONFIG_KEY_SEASON_TIME_TAG_ID = "com.obrenix.epicmix.config.season.timetagid";
  private static final String CONFIG_KEY_SEASON_DESCRIPTION = "com.obrenix.epicmix.config.season.description";

  private static final String CONFIG_KEY_MANDATORY_VERSION = "com.obrenix.epicmix.config.update.version";
  private static final String CONFIG_KEY_UPDATE_MESSAGE = "com.obrenix.epicmix.config.update.message";
  private static final String CONFIG_KEY_UPDATE_LINK = "com.obrenix.epicmix.config.update.link";

  private static final String CONFIG_KEY_DEFAULT_THROTTLE = "com.obrenix.epicmix.config.default.expireMinutes";
  private static final String CONFIG_KEY_DEFAULT_TIMEOUT = "com.obrenix.epicmix.config.default.timeoutSeconds";

  /**
   * Used when DefaultValues lacks a field and when the store holds no default; converted to
   * milliseconds by the default getters.
   */
  private static final int FALLBACK_THROTTLE = 2;   // 2 Minutes
  private static final int FALLBACK_TIMEOUT = 10;    // 10 Seconds

  /**
   * Process-wide caches of stored values; sIsInitialized makes preloadIfNeeded read the store only
   * on its first call.
   */
  private static Boolean sIsPreloaded = false;
  private static Boolean sIsInitialized = false;
  private static int sMandatoryVersion = 0;
  /**
   * -1 means not yet read from the store; hasPotentiallyBadConfig loads it lazily.
   */
  private static int sConfigInstallVersion = -1;
  private static final int CONFIG_GOOD_VERSION = 14;

  private static int getVersionCode(Context context) {
    return ((EpicApplication)context.getApplicationContext()).getVersionCode();
  }

  /**
   * Returns true when the recorded install version is below CONFIG_GOOD_VERSION, including -1 when
   * none was ever written, so a store with no recorded version counts as bad.
   */
  public static Boolean hasPotentiallyBadConfig(Context context) {
    if(-1 == sConfigInstallVersion) {
      SharedPreferences sp = getConfigPreferences(context);
      sConfigInstallVersion = sp.getInt(CONFIG_KEY_CONFIG_INSTALL_VERSION, -1);
    }

    if(sConfigInstallVersion < CONFIG_GOOD_VERSION) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Writes the bundled config, then records the current version code. A null resource read
   * leaves the store untouched.
   */
  private static void preloadConfig(Context context) {
    String json = StringUtils.readRawResourceAsString(context, R.raw.ver);
    if(null != json) {
      Config.saveConfig(context, json);

      // The recorded value is the app's version code, so the check above stays true, and the
      // bundled copy keeps reloading, while that code is below 14.
      sConfigInstallVersion = getVersionCode(context);
      SharedPreferences.Editor edit = getConfigPreferences(context).edit();
      edit.putInt(CONFIG_KEY_CONFIG_INSTALL_VERSION, sConfigInstallVersion);
      edit.commit();
    }
  }

  private static String getEndpointKey(String name) {
    return String.format(CONFIG_KEY_ENDPOINT, name);
  }

  /**
   * Returns the stored URL for name with the params appended as alternating name/value query
   * pairs, each URL-encoded; null when the name is not stored.
   */
  public static synchronized String getEndpoint(Context context, String name, String... params) {
    preloadIfNeeded(context);

    SharedPreferences config = getConfigPreferences(context);
    String result = null;

    String key = getEndpointKey(name);
    if(config.contains(key)) {
      // The default passed here is never used, because the key was checked with contains first.
      StringBuilder endpoint = new StringBuilder(config.getString(key, name));

      // Params is null when called through the two-argument overload, which leaves the URL
      // unchanged.
      if(null != params) {
        // A URL with no "?" gets one, and every pair is prefixed with "&": "/pins" with ("userID",
        // "5") becomes "/pins?&userID=5".
        if(-1 == endpoint.indexOf("?")) {
          endpoint.append("?");
        }

        // With an odd count the last value has no partner and is skipped: for 3 params len is 2,
        // so only the pair at 0 and 1 is added.
        int len = params.length - 1;
        for(int i = 0; i < len; i+=2) {
          endpoint.append("&").append(URLEncoder.encode(params[i])).append("=").append(URLEncoder.encode(params[i+1]));
        }
      }

      result = endpoint.toString();
    }

    Log.d(TAG, String.format("Endpoint(%s): %s", name, result));

    return result;
  }

  /**
   * Passes a null array rather than an empty one, so the params branch is skipped.
   */
  public static String getEndpoint(Context context, String name) {
    return getEndpoint(context, name, null);
  }

  /**
   * Copies every object-valued entry under Endpoints into three keys per name; entries that are
   * not objects are ignored.
   */
  private static void saveEndpoints(SharedPreferences.Editor edit, JSONObject endpoints) {
    if(null != endpoints) {
      JSONArray names = endpoints.names();
      // names() is null for an empty object
      if(null == names) {
        return;
      }
      int len = names.length();

      for(int i = 0; i < len; ++i) {
        String name = names.optString(i);
        JSONObject endpoint = endpoints.optJSONObject(name);

        if(null != endpoint) {
          // A missing Content is stored as "", so the name still counts as present and getEndpoint
          // returns "" instead of null.
          edit.putString(getEndpointKey(name), endpoint.optString(JSON_KEY_CONTENT, ""));
          edit.putInt(getEndpointThrottleKey(name), endpoint.optInt(JSON_KEY_THROTTLE));
          edit.putInt(getEndpointTimeoutKey(name), endpoint.optInt(JSON_KEY_TIMEOUT));
        }
      }
    }
  }

  private static String getEndpointThrottleKey(String name) {
    return String.format(CONFIG_KEY_ENDPOINT_THROTTLE, name);
  }

  /**
   * A stored value of 5 minutes returns 5 * 60000 = 300000 ms; 0 or absent falls back to
   * getDefaultThrottle.
   */
  public static int getEndpointThrottle(Context context, String name) {
    preloadIfNeeded(context);

    SharedPreferences prefs = getConfigPreferences(context);

    int result = prefs.getInt(getEndpointThrottleKey(name), 0);
    if(0 == result) {
      result = getDefaultThrottle(context);
    }
    else {
      result *= Throttle.MINUTE;
    }

    return result;
  }

  private static String getEndpointTimeoutKey(String name) {
    return String.format(CONFIG_KEY_ENDPOINT_TIMEOUT, name);
  }

  /**
   * A stored value of 30 seconds returns 30000 ms; 0 or absent falls back to getDefaultTimeout.
   */
  public static int getEndpointTimeout(Context context, String name) {
    preloadIfNeeded(context);

    SharedPreferences prefs = getConfigPreferences(context);

    int result = prefs.getInt(getEndpointTimeoutKey(name), 0);
    if(0 == result) {
      result = getDefaultTimeout(context);
    }
    else {
      result *= Throttle.SECOND;
    }

    return result;
  }

  /**
   * With app version code 40 and mandatory version 42 this returns true; with no Update section
   * ever saved the mandatory version is 0.
   */
  public static Boolean isOutdated(Context context) {
    preloadIfNeeded(context);
    return (getVersionCode(context) < sMandatoryVersion) ? true : false;
  }

  /**
   * Unlike the endpoint getters, these three do not call preloadIfNeeded, so before any load they
   * return 0 or "".
   */
  public static int getSeasonYear(Context context) {
    SharedPreferences sp = getConfigPreferences(context);
    return sp.getInt(CONFIG_KEY_SEASON_YEAR, 0);
  }

  public static String getUpdateLink(Context context) {
    SharedPreferences sp = getConfigPreferences(context);
    return sp.getString(CONFIG_KEY_UPDATE_LINK, "");
  }

  public static String getUpdateMessage(Context context) {
    SharedPreferences sp = getConfigPreferences(context);
    return sp.getString(CONFIG_KEY_UPDATE_MESSAGE, "");
  }

  private static void saveSeasonInfo(SharedPreferences.Editor edit, JSONObject season) {
    if(null != season) {
      edit.putInt(CONFIG_KEY_SEASON_YEAR, season.optInt(JSON_KEY_YEAR));
      edit.putInt(CONFIG_KEY_SEASON_TIME_TAG_ID, season.optInt(JSON_KEY_TIME_TAG_ID));
      edit.putString(CONFIG_KEY_SEASON_DESCRIPTION, season.optString(JSON_KEY_DESCRIPTION));
    }
  }

  private static void saveUpdateInfo(Context context, SharedPreferences.Editor edit, JSONObject update) {
    if(null != update) {
      // The static cache is updated right away; when a saved config has no Update section, this is
      // skipped and sMandatoryVersion keeps its earlier value.
      sMandatoryVersion = update.optInt(JSON_KEY_VERSION, 0);
      edit.putInt(CONFIG_KEY_MANDATORY_VERSION, sMandatoryVersion);
      edit.putString(CONFIG_KEY_UPDATE_MESSAGE, update.optString(JSON_KEY_MESSAGE, ""));
      edit.putString(CONFIG_KEY_UPDATE_LINK, update.optString(JSON_KEY_LINK, ""));
    }
  }

  /**
   * Fields missing from DefaultValues are stored as the fallback constants, so a present but empty
   * object yields 2 minutes and 10 seconds.
   */
  private static void saveDefaultInfo(SharedPreferences.Editor edit, JSONObject defaultThrottle) {
    if(null != defaultThrottle) {
      edit.putInt(CONFIG_KEY_DEFAULT_THROTTLE, defaultThrottle.optInt(JSON_KEY_THROTTLE, FALLBACK_THROTTLE));
      edit.putInt(CONFIG_KEY_DEFAULT_TIMEOUT, defaultThrottle.optInt(JSON_KEY_TIMEOUT, FALLBACK_TIMEOUT));
    }
  }

  /**
   * With nothing stored this gives FALLBACK_THROTTLE * MINUTE = 2 * 60000 = 120000 ms.
   */
  public static int getDefaultThrottle(Context context) {
    preloadIfNeeded(context);
    SharedPreferences sp = getConfigPreferences(context);
    return sp.getInt(CONFIG_KEY_DEFAULT_THROTTLE, FALLBACK_THROTTLE) * Throttle.MINUTE;
  }

  /**
   * With nothing stored this gives 10 * 1000 = 10000 ms.
   */
  public static int getDefaultTimeout(Context context) {
    preloadIfNeeded(context);
    SharedPreferences sp = getConfigPreferences(context);
    return sp.getInt(CONFIG_KEY_DEFAULT_TIMEOUT, FALLBACK_TIMEOUT) * Throttle.SECOND;
  }

  /**
   * Replaces the whole store. clear() drops every previous key but the install version, so
   * endpoints absent from the new config disappear and getEndpoint returns null for them. The
   * preloaded flag stops preloadIfNeeded from reloading the bundled copy for that reason. A null
   * config changes nothing.
   */
  public static synchronized void saveConfig(Context context, JSONObject config) {
    if(null != config) {
      // The install version is read before clear() so it can be written back; preloadConfig then
      // overwrites it with the current version code.
      int installVersion = getConfigPreferences(context).getInt(CONFIG_KEY_CONFIG_INSTALL_VERSION, -1);
      SharedPreferences.Editor edit = getConfigPreferences(context).edit();
      edit.clear();
      edit.putInt(CONFIG_KEY_CONFIG_INSTALL_VERSION, installVersion);

      saveEndpoints(edit, config.optJSONObject(JSON_KEY_ENDPOINTS));
      saveSeasonInfo(edit, config.optJSONObject(JSON_KEY_SEASON));
      saveUpdateInfo(context, edit, config.optJSONObject(JSON_KEY_UPDATE));
      saveDefaultInfo(edit, config.optJSONObject(JSON_KEY_DEFAULT_VALUES));

      edit.putBoolean(CONFIG_KEY_PRELOADED, true);
      edit.commit();
    }
  }

  /**
   * Parse failures are printed and turn into a null config, which the overload ignores, leaving
   * the store unchanged.
   */
  public static void saveConfig(Context context, String json) {
    JSONObject config = null;

    try {
      config = new JSONObject(json);
    }
    catch(JSONException e) {
      e.printStackTrace();
    }

    saveConfig(context, config);
  }

  private static void preloadIfNeeded(Context context) {
    // First call only: copies the persisted flag and mandatory version into the static caches.
    if(false == sIsInitialized) {
      SharedPreferences config = getConfigPreferences(context);
      sIsPreloaded = config.getBoolean(CONFIG_KEY_PRELOADED, false);
      sMandatoryVersion = config.getInt(CONFIG_KEY_MANDATORY_VERSION, 0);
      sIsInitialized = true;
    }

    if(false == sIsPreloaded || hasPotentiallyBadConfig(context)) {
      Log.d(TAG, "Loading config from disk");
      Config.preloadConfig(context);
      // Set even when the bundled resource could not be read; the bad-config check still reloads
      // while the recorded install version stays below 14.
      sIsPreloaded = true;
    }
  }

  private static SharedPreferences getConfigPreferences(Context context) {
    // Every Config method reads and writes this one named store.
    return context.getSharedPreferences(CONFIG_STORE, Context.MODE_PRIVATE);
  }
}
