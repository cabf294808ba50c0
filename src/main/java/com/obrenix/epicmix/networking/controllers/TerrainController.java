/*
 * Refreshes mountain trail data from the server at most once per throttle interval, saves the
 * returned runs through Run.saveRuns and tells the inherited list listeners when it is done.
 * refreshTerrain starts a TerrainRequest with this controller as its listener, and the four
 * RequestListener callbacks map onto the base class's notify methods.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.data.Run;
import com.obrenix.epicmix.data.Terrain;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.TerrainRequest;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import org.json.JSONObject;

public class TerrainController extends BaseSimpleListController<Terrain> implements RequestListener {
    /**
     * A fixed key, so all callers share one throttle no matter which user is signed in.
     */
    private static final String THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.TerrainController";
    private static final String TAG = TerrainController.class.getSimpleName();

    public TerrainController(Context context) {
        super(context);
    }

    private Throttle getThrottle() {
        return Throttle.getThrottle(getContext(), THROTTLE_KEY_FORMAT);
    }

    public TerrainRequest refreshTerrain() {
        TerrainRequest request = null;

        Throttle throttle = getThrottle();
        throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "MountainTrails"));

        if (throttle.isExpired()) {
            throttle.updateLastRequestTime();
            request = new TerrainRequest(getContext());
            request.startRemote(this);
        }

        // Null means the throttle had not expired and no request was started.
        return request;
    }

    // RequestListener functions
    @Override
    public void requestDidSucceed(Request request, JSONObject json) {
        // A null body is sent down the failure path, so listeners get a failure callback instead
        // of a result.
        if (json == null) {
            requestDidFail(request, null);
        } else {
            getThrottle().updateLastUpdateTime();

            Run.saveRuns(getContext(), json);
            // Listeners receive null rather than the saved runs, so the data has to be read from
            // storage after this callback.
            notifyListenersOfListReceived(null);
        }
    }

    @Override
    public void requestDidFail(Request request, String exceptionString) {
        Log.d(TAG, "EXCEPTION: " + exceptionString);
        notifyListenersOfRequestFailure();
    }

    @Override
    public void requestDidStart() {
        notifyListenersOfRequestStart();
    }

    @Override
    public void requestDidFinish() {
        notifyListenersOfRequestFinished();
    }
}
