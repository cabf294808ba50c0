/*
 * Refreshes the mountain lift list from the server under one shared throttle key, saves it and
 * passes the saved lifts to the controller's listeners. refreshLifts starts a LiftsRequest only
 * when the throttle interval, read from Config under "MountainLifts", has run out. The request
 * then calls back into this controller, which stamps the update time on success and passes on
 * start, finish and failure notices.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.data.Lift;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.LiftsRequest;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import java.util.List;

import org.json.JSONObject;

public class LiftsController extends BaseSimpleListController<Lift> implements RequestListener {

    private static final String THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.LiftsController";

    private static final String TAG = LiftsController.class.getSimpleName();

    public LiftsController(Context context) {
        super(context);
    }

    private Throttle getThrottle() {
        return Throttle.getThrottle(getContext(), THROTTLE_KEY_FORMAT);
    }

    /**
     * Returns null when the throttle has not expired, which means no request was started.
     */
    public LiftsRequest refreshLifts() {
        LiftsRequest request = null;
        Throttle throttle = getThrottle();
        throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "MountainLifts"));
        if (throttle.isExpired()) {
            throttle.updateLastRequestTime();
            request = new LiftsRequest(getContext());
            request.startRemote(this);
        }
        return request;
    }

    @Override
    public void requestDidSucceed(Request baseRequest, JSONObject jsonRoot) {
        // A null root is treated as a failure with no message. This logs "EXCEPTION: null",
        // notifies listeners of a failure and leaves the update time unstamped.
        if (jsonRoot == null) {
            requestDidFail(baseRequest, null);
        } else {
            getThrottle().updateLastUpdateTime();
            // The list returned by saveLifts goes straight to the listeners.
            List<Lift> lifts = Lift.saveLifts(getContext(), jsonRoot);
            notifyListenersOfListReceived(lifts);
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
