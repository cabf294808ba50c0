/*
 * Decides whether a keyed request may go to the network, from two timestamps per key kept in a
 * shared SharedPreferences store. Instances are light handles: throttles with the same key share
 * those times, while each instance holds its own expiry time, 1 minute unless set. Callers record
 * request and update times through the update methods, and isExpired and didPreviousSucceed
 * compare them against the current time.
 */
package com.obrenix.epicmix.networking;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class Throttle {

  /**
   * Durations in milliseconds; DAY is 86400000, which fits in an int.
   */
  public static final int SECOND = 1000;
  public static final int MINUTE = SECOND * 60;
  public static final int HOUR = MINUTE * 60;
  public static final int DAY = HOUR * 24;

  private static String THROTTLE_STORE = "com.obrenix.epicmix.store.throttle";

  /**
   * Minimum gap between recorded requests, regardless of the expiry time.
   */
  private static final long THROTTLE_REQUEST_LIMIT = 15 * SECOND;
  private static final long THROTTLE_UPDATE_LIMIT_DEFAULT = MINUTE;

  private static final String KEY_LAST_UPDATE = "com.obrenix.epicmix.networking.throttle.last_update.%s";
  private static final String KEY_LAST_REQUEST = "com.obrenix.epicmix.networking.throttle.last_request.%s";

  private Context mContext;
  private String mKey;
  private long mExpireTime = THROTTLE_UPDATE_LIMIT_DEFAULT;    // By default look for 1 min between updates

  private Throttle(Context context, String key) {
    mContext = context.getApplicationContext();
    mKey = key;
  }

  public void setExpireTime(long expireTime) {
    mExpireTime = expireTime;
  }

  public long getExpireTime() {
    return mExpireTime;
  }

  public boolean isExpired() {
    SharedPreferences sp = getThrottlePreferences(mContext);

    long now = (new Date()).getTime();
    long lastUpdate = sp.getLong(getLastUpdateKey(mKey), 0);
    long lastRequest = sp.getLong(getLastRequestKey(mKey), 0);

    boolean result;

    if(0 == lastRequest) {
      // For the first request, let it through no matter what
      result = true;
    }
    else {
      // Both gaps must pass: with a 60000 ms expiry, an update 70 s ago and a request 10 s ago
      // give false, since 10 s is below the 15 s request limit.
      result = ((now - lastUpdate >= mExpireTime) && (now - lastRequest >= THROTTLE_REQUEST_LIMIT)) ? true : false;
    }

    return result;
  }

  public boolean didPreviousSucceed() {
    SharedPreferences sp = getThrottlePreferences(mContext);
    long lastUpdate = sp.getLong(getLastUpdateKey(mKey), 0);
    long lastRequest = sp.getLong(getLastRequestKey(mKey), 0);
    // True only when the update time is later than the request time; with neither recorded both
    // are 0 and this returns false.
    return lastUpdate > lastRequest;
  }

  public void updateLastUpdateTime() {
    SharedPreferences.Editor edit = getThrottlePreferences(mContext).edit();
    edit.putLong(getLastUpdateKey(mKey), (new Date()).getTime());
    edit.commit();
  }

  public void updateLastRequestTime() {
    SharedPreferences.Editor edit = getThrottlePreferences(mContext).edit();
    edit.putLong(getLastRequestKey(mKey), (new Date()).getTime());
    edit.commit();
  }

  private static String getLastUpdateKey(String key) {
    return String.format(KEY_LAST_UPDATE, key);
  }

  private static String getLastRequestKey(String key) {
    return String.format(KEY_LAST_REQUEST, key);
  }

  private static SharedPreferences getThrottlePreferences(Context context) {
    return context.getSharedPreferences(THROTTLE_STORE, Context.MODE_PRIVATE);
  }

  /**
   * Clears the times for every key, so each throttle's next isExpired sees no request and returns
   * true.
   */
  public static void resetAllThrottles(Context context) {
    SharedPreferences.Editor edit = getThrottlePreferences(context).edit();
    edit.clear();
    edit.commit();
  }

  public static Throttle getThrottle(Context context, String key) {
    return new Throttle(context, key);
  }
}
