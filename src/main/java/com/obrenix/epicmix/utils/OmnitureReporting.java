/*
 * Sends analytics through the Omniture AppMeasurement library for one activity: page views, link
 * events for login, new account, install and share, and raw key/value data. initializeOmniture
 * builds one AppMeasurement on first use and fills visitor-wide variables from the current user,
 * the OS version, the clock and the app version. Every track method calls it lazily, so they can
 * be called in any order. Variables that one call sets, such as the share fields or hier1, stay
 * set on the shared object afterwards.
 */
package com.obrenix.epicmix.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.omniture.AppMeasurement;
import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.data.User;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public class OmnitureReporting {
    public static final String EXTRA_PREFIX = "OmniturePrefix";
	/**
	 * Page-name pieces passed to trackPage, which joins them with colons into names like "Android:
	 * Pins:Earned".
	 */
	public static final String PAGE_CAMS = "Cams";
	public static final String PAGE_USER = "User";
	public static final String PAGE_PROMOTION = "Promotion";
	public static final String PAGE_SETTINGS = "Settings";
	public static final String PAGE_FAQ = "FAQ";
	public static final String PAGE_SEASON = "Season";
	public static final String PAGE_LIFETIME = "Lifetime";
	public static final String PAGE_DAY = "Day";
	public static final String PAGE_STATS = "Stats";
	public static final String PAGE_LIFTS = "Lifts";
	public static final String PAGE_TERRAIN = "Terrain";
	public static final String PAGE_ONMOUNTAIN = "On Mountain";
	public static final String PAGE_WEATHER = "Weather";
	public static final String PAGE_PINS = "Pins";
	public static final String PAGE_ALL = "All";
	public static final String PAGE_AZ = "A-Z";
	public static final String PAGE_EARNED = "Earned";
	public static final String PAGE_FAMILY = "Family";
	public static final String PAGE_ME = "Me";
	public static final String PAGE_ACTIVITY = "Activity";
	public static final String PAGE_FRIENDS = "Friends";
	public static final String PAGE_RANK = "Rank";
	
	public static final String PAGE_DASHBOARD = "Dashboard";
	public static final String PAGE_MOUNTAINS = "Mountains";
	public static final String PAGE_ROADS = "Roads";
	public static final String PAGE_MAPS = "Maps";
	public static final String PAGE_PHOTOS = "Photos";
	public static final String PAGE_PIN = "Pin";
	public static final String PAGE_FULLSCREEN = "Full Screen";
	public static final String PAGE_MEMBERS = "Members";
	
	/**
	 * Channel and content labels that callers pass as trackShare arguments.
	 */
	public static final String SHARE_CHANNEL_TWITTER = "twitter";
	public static final String SHARE_CHANNEL_FACEBOOK = "facebook";
	public static final String SHARE_CHANNEL_EMAIL = "email";
	public static final String SHARE_TYPE_PHOTO = "photo";
	public static final String SHARE_TYPE_PIN = "pin";
	
    /**
     * Created lazily by initializeOmniture and reused by every track call on this instance.
     */
    private AppMeasurement mOmniture;
    private Activity mActivity;

    public OmnitureReporting(Activity activity) {
        mActivity = activity;
    }
    
    public AppMeasurement initializeOmniture() {
        // Setup runs once per instance; later calls return the same object without refreshing the
        // user, clock or version fields, so the hour reported is the one from first use.
        if (null == mOmniture) {
            mOmniture = new AppMeasurement(mActivity.getApplication());
            mOmniture.account = "YOUR_REPORT_SUITE_ID";
            mOmniture.dc = "122";
            
            if (null != mActivity) {
                EpicApplication epicApp = (EpicApplication) mActivity.getApplication();
                
                // Debug tracking is only ever switched on here, following the application's debug
                // mode.
                if (epicApp.isDebugMode()) {
                    mOmniture.debugTracking = true;
                }
            }
    
            mOmniture.ssl = true;
            mOmniture.offlineLimit = 25;
            mOmniture.offlineThrottleDelay = 1000;
            mOmniture.eVar36 = "D=gn";
            mOmniture.eVar58 = "App: Android";
            mOmniture.prop50 = mOmniture.account;
            mOmniture.prop52 = "D=v52";
            mOmniture.prop53 = "D=v53";
            mOmniture.prop75 = "D=v75";
            mOmniture.prop17 = "D=v17";
            mOmniture.prop18 = "D=v18";
            mOmniture.prop19 = "D=v19";
            mOmniture.prop58 = "D=v58";
            mOmniture.prop61 = "D=v61";
            mOmniture.prop62 = "D=v62";
            mOmniture.prop66 = "D=User-Agent";
            EpicApplication app = (EpicApplication) mActivity.getApplication();
            User user = app.getCurrentUser();
    
            // With no signed-in user, the visitor ID and location eVars stay unset, and signing in
            // later does not fill them on this instance because setup does not run again.
            if (null != user) {
                String profileIdString = String.valueOf(user.getProfileId());
                mOmniture.visitorID = profileIdString;
                mOmniture.prop75 = "D=v75";
                mOmniture.eVar75 = profileIdString;
                mOmniture.eVar61 = user.getState();
                mOmniture.eVar62 = user.getCountry();
            }
    
            mOmniture.eVar17 = "D=c17";
            mOmniture.eVar18 = "D=c18";
            mOmniture.eVar64 = "D=c63";
            mOmniture.eVar69 = "Android " + Build.VERSION.RELEASE;
            // The hour (0-23) and weekday come from the device clock at setup. For example, a
            // Saturday at 14:05 gives prop17 "14", prop18 "Saturday" and eVar19 "Weekend".
            Calendar now = Calendar.getInstance();
            int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
            mOmniture.prop17 = String.valueOf(now.get(Calendar.HOUR_OF_DAY));
            mOmniture.prop18 = getDayOfWeek(dayOfWeek);
            
            if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) {
                mOmniture.eVar19 = "Weekend";
            } else {
                mOmniture.eVar19 = "Weekday";
            }
    
    		String versionName = "";
    
            try {
                versionName = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(this.toString(), "unable to get application page version name");
            }
    
            mOmniture.prop63 = "EpicMix " + versionName;
        }
        
        return mOmniture;
    }
	
	/**
	 * Sends the given key/value pairs as one tracking call; trackPage uses it for page views.
	 */
	public void trackWithData(Hashtable<String, String> data) {
	    if (null == mOmniture) {
	        initializeOmniture();
	    }
	    
	    mOmniture.track(data);
	}

	public void trackNewAccount() {
        if (null == mOmniture) {
            initializeOmniture();
        }
        
        // events, linkTrackVars and linkTrackEvents name the values that go with this link hit,
        // and they stay set on the shared object after the call.
        mOmniture.events = "event64";
        mOmniture.linkTrackVars = "events";
        mOmniture.linkTrackEvents = "event64";
        // trackLink sends a custom link hit named "New Account" rather than a page view; the null
        // first argument passes no link object.
        mOmniture.trackLink(null, "o", "New Account");
	}
	
	public void trackLogin() {
        if (null == mOmniture) {
            initializeOmniture();
        }
        
        mOmniture.events = "event8";
        mOmniture.linkTrackVars = "events";
        mOmniture.linkTrackEvents = "event8";
        mOmniture.trackLink(null, "o", "Login");
	}
	
	/**
	 * photoId and mountain are optional: each is reported, and added to linkTrackVars, only when
	 * it is non-null, and for mountain also non-empty. For example, trackShare("twitter", "photo",
	 * 42, "") sends linkTrackVars "events,prop52,prop53,eVar52,eVar53,eVar41".
	 */
	public void trackShare(String shareType, String contentType, Integer photoId, String mountain) {
        if (null == mOmniture) {
            initializeOmniture();
        }
		
		mOmniture.prop52 = shareType;
		mOmniture.eVar52 = shareType;
		mOmniture.prop53 = contentType;
		mOmniture.eVar53 = contentType;
		String additionalTrackVars = "prop52,prop53,eVar52,eVar53";
		
		// When photoId or mountain is omitted, eVar41 or eVar42 keeps any earlier value on the
		// shared object, but it is left out of linkTrackVars.
		if (null != photoId) {
		    mOmniture.eVar41 = String.valueOf(photoId);
		    additionalTrackVars += ",eVar41";
		}
		
		if (null != mountain && false == mountain.equals("")) {
		    mOmniture.eVar42 = mountain;
		    additionalTrackVars += ",eVar42";
		}
		
        mOmniture.events = "event62";
        mOmniture.linkTrackVars = "events," + additionalTrackVars;
        mOmniture.linkTrackEvents = "event62";
        mOmniture.trackLink(null, "o", "Share");
	}
	
	public void trackPage(String[] locations) {
	    this.trackPage("", locations);
	}

	/**
	 * Builds "Android: " plus startingLocation, a colon, then the joined locations, leaving out
	 * that first colon when startingLocation is empty. For example, ("Stats", {"Season"}) gives
	 * "Android: Stats:Season". Every page view carries event21.
	 */
	public void trackPage(String startingLocation, String[] locations) { 
        if (null == mOmniture) {
            initializeOmniture();
        }
        
		String pageName = startingLocation;
		String events = "event21";
		String hier1 = "D=gn";
		pageName += (pageName.equals("") ? "" : ":") + joinPages(locations);
		pageName = "Android: " + pageName;
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put("events", events);
		data.put("pageName", pageName);
		// hier1 is set on the shared object rather than in data, so it stays set for later calls.
		mOmniture.hier1 = hier1;
		this.trackWithData(data);
	}
	
	public void trackNewInstall() {
        if (null == mOmniture) {
            initializeOmniture();
        }
        
        mOmniture.events = "event51";
        mOmniture.linkTrackVars = "events";
        mOmniture.linkTrackEvents = "event51";
        mOmniture.trackLink(null, "o", "Install");
	}
	
	/**
	 * Joins with colons but skips the separator while the result is still empty, so leading empty
	 * strings drop out: {"", "A", "B"} gives "A:B".
	 */
	public static String joinPages(String[] pages) {
		String s = "";
		
		for (int x = 0; x < pages.length; x++) {
			s = s + (s.equals("") ? pages[x] : ":" + pages[x]);
		}
		
		return s;
	}
	
	/**
	 * Returns the host address of the first non-loopback address across all interfaces, which may
	 * be IPv4 or IPv6 depending on the order they are listed. Returns an empty string when there
	 * is none or the interfaces cannot be read.
	 */
	public String getLocalIpAddress() {
		try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                
	                if (!inetAddress.isLoopbackAddress()) {
	                	return inetAddress.getHostAddress();
	                }
	            }
	        }
	    } catch (SocketException ex) {
	        Log.e(this.toString(), ex.toString());
	    }
	    
	    return "";
	}
	
	private String getDayOfWeek(int day) {
		String dayOfWeek;
		
	    /**
	     * Calendar numbers the days from Sunday (1) to Saturday (7);
	     * map them to the day's name.
	     */
		
		switch(day) {
			case Calendar.SUNDAY:
				dayOfWeek = "Sunday";
				break;
				
			case Calendar.MONDAY:
				dayOfWeek = "Monday";
				break;
				
			case Calendar.TUESDAY:
				dayOfWeek = "Tuesday";
				break;
				
			case Calendar.WEDNESDAY:
				dayOfWeek = "Wednesday";
				break;
				
			case Calendar.THURSDAY:
				dayOfWeek = "Thursday";
				break;
				
			case Calendar.FRIDAY:
				dayOfWeek = "Friday";
				break;
				
			case Calendar.SATURDAY:
				dayOfWeek = "Saturday";
				break;
				
			// Any value outside Calendar.SUNDAY through SATURDAY maps to this text.
			default:
				dayOfWeek = "Data Not Available";
				break;
		}
		
		return dayOfWeek;
	}
}
