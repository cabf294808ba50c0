/*
 * Downloads the full pin list from the server, saves it and notifies the current listeners once
 * before dropping them. The throttle for the single shared key gets its interval from Config under
 * "AllPins" each time it is fetched. As a result, the check in retrievePins and the stamp made on
 * success use the same setting. The response arrives as a raw string and is passed straight to
 * Pin.savePins.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.data.Pin;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.PinsRequest;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

public class PinsController extends BaseSimpleListController<Pin> implements RequestListener {

    private static final String THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.PinsController";

    private String TAG = getClass().getSimpleName();

    public PinsController(Context context) {
        super(context);
    }

    /**
     * Setting the interval here, rather than in retrievePins, means every caller of getThrottle
     * gets a throttle with the configured interval.
     */
    private Throttle getThrottle() {
        Throttle throttle = Throttle.getThrottle(getContext(), THROTTLE_KEY_FORMAT);
        throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "AllPins"));
        return throttle;
    }

    /**
     * Returns null when the throttle has not expired, which means no request was started.
     */
    public PinsRequest retrievePins() {
        PinsRequest request = null;
        Throttle throttle = getThrottle();
        if (throttle.isExpired()) {
            throttle.updateLastRequestTime();
            request = new PinsRequest(getContext());
            request.startRemote(this);
        }
        return request;
    }

    @Override
    public void requestDidSucceed(Request baseRequest, String response) {
        getThrottle().updateLastUpdateTime();
        Pin.savePins(getContext(), response);
        // Listeners receive null instead of the saved pins.
        notifyListenersOfListReceived(null);
        // Listeners are notified before they are removed; swapping these two lines would leave
        // nobody to receive the notice.
        removeAllListeners();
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
