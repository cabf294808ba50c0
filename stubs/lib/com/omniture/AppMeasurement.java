// Stand-in for Omniture's analytics beacon (com.omniture.AppMeasurement), which can't be had
// here: it keeps the variables the app sets and only logs what it would send.
package com.omniture;

import android.app.Application;
import android.util.Log;

import java.util.Hashtable;

public class AppMeasurement {
	private static final String TAG = "AppMeasurement";

	public String account, dc, visitorID, events, linkTrackVars, linkTrackEvents, hier1;
	public String prop17, prop18, prop19, prop50, prop52, prop53, prop58, prop61, prop62, prop63,
			prop66, prop75;
	public String eVar17, eVar18, eVar19, eVar36, eVar41, eVar42, eVar52, eVar53, eVar58, eVar61,
			eVar62, eVar64, eVar69, eVar75;
	public boolean debugTracking, ssl;
	public int offlineLimit, offlineThrottleDelay;

	public AppMeasurement(Application application) {
	}

	/**
	 * Unlike Omniture's library, which sends these variables to its servers, this and trackLink
	 * only write them to the log.
	 */
	public void track(Hashtable<String, String> variables) {
		Log.d(TAG, "track " + account + " " + variables + " events=" + events);
	}

	public void trackLink(String url, String linkType, String linkName) {
		Log.d(TAG, "trackLink " + account + " " + linkType + " " + linkName + " events=" + events
				+ " vars=" + linkTrackVars);
	}
}
