/*
 * Keeps the stored road conditions in step with the server and reads them back for one resort.
 * refreshRoadConditions starts a plain Request only when the shared throttle has expired. Its URL,
 * timeout and throttle interval all come from Config under "RoadConditions". A successful response
 * stamps the update time, saves the conditions and tells listeners that a list arrived, passing
 * null. getRoadConditions then reads the saved rows for a single resort.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.RoadCondition;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import java.util.List;

import org.json.JSONObject;

public class RoadConditionsController extends BaseSimpleListController<RoadCondition> implements RequestListener {

    private static final String THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.RoadConditionsController";

    private static final String TAG = RoadConditionsController.class.getSimpleName();

    public RoadConditionsController(Context context) {
        super(context);
    }

    /**
     * Reads from storage only; it never contacts the server.
     */
    public List<RoadCondition> getRoadConditions(Resort resort) {
        return RoadCondition.getByResort(getContext(), resort);
    }
    
    private Throttle getThrottle() {
        return Throttle.getThrottle(getContext(), THROTTLE_KEY_FORMAT);
    }

    /**
     * Returns null while the throttle is unexpired; otherwise returns the request that was
     * started.
     */
    public Request refreshRoadConditions() {
        Request request = null;
        Throttle throttle = getThrottle();
        throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "RoadConditions"));
        if (throttle.isExpired()) {
            // The request time is stamped before the request starts, whatever its outcome turns
            // out to be.
            throttle.updateLastRequestTime();
            Context context = getContext();
            request = new Request(context, Config.getEndpoint(context, "RoadConditions"));
            request.setTimeout(Config.getEndpointTimeout(getContext(), "RoadConditions"));
            request.startRemote(this);
        }
        return request;
    }

    @Override
    public void requestDidSucceed(Request baseRequest, JSONObject jsonRoot) {
        // A null root is routed to requestDidFail with a null message, which logs "EXCEPTION:
        // null" and leaves the update time unstamped.
        if (jsonRoot == null) {
            requestDidFail(baseRequest, null);
        } else {
            getThrottle().updateLastUpdateTime();
            RoadCondition.saveRoadConditions(getContext(), jsonRoot);
            // Listeners receive null; the saved conditions are read through getRoadConditions.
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
