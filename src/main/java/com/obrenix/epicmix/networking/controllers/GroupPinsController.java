/*
 * Fetches the pins of one group from the server, at most once per throttle interval for that
 * group, and replaces the group's stored pins with the result. retrievePins checks the group's own
 * throttle, stamps the request time and starts a GroupPinsRequest with this controller as its
 * listener. The request's callbacks then pass start, finish and failure on to the controller's
 * listeners. On success the group id is read back from the request, so the same throttle gets its
 * update time before the pins are rewritten.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.data.Group;
import com.obrenix.epicmix.data.GroupPin;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.GroupPinsRequest;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import org.json.JSONObject;

public class GroupPinsController extends BaseSimpleListController<GroupPin> implements RequestListener {

    /**
     * Each group gets its own throttle key: group id "42" gives a key ending in ".42", so
     * refreshing one group never delays another.
     */
    private static final String THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.GroupPinsController.%s";

    private String TAG = getClass().getSimpleName();

    public GroupPinsController(Context context) {
        super(context);
    }

    private Throttle getThrottle(String groupId) {
        return Throttle.getThrottle(getContext(), String.format(THROTTLE_KEY_FORMAT, groupId));
    }

    /**
     * Returns null when the group's throttle has not expired, so a null result means no request
     * was started.
     */
    public GroupPinsRequest retrievePins(String groupId) {
        GroupPinsRequest request = null;
        Throttle throttle = getThrottle(groupId);
        // The interval is read again from Config on every call, so a changed endpoint setting
        // applies at the next check.
        throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "GroupPins"));
        if (throttle.isExpired()) {
            throttle.updateLastRequestTime();
            request = new GroupPinsRequest(getContext(), groupId);
            request.startRemote(this);
        }
        return request;
    }

    public boolean didPreviousThrottleSucceed(String groupId) {
        Throttle throttle = getThrottle(groupId);
        return throttle.didPreviousSucceed();
    }

    @Override
    public void requestDidSucceed(Request baseRequest, JSONObject jsonRoot) {
        if (jsonRoot != null) {
            Context context = getContext();
            String groupId = ((GroupPinsRequest)baseRequest).getId();
            getThrottle(groupId).updateLastUpdateTime();
            Group group = Group.getById(context, groupId);
            // Old pins are deleted before the new ones are saved, so pins missing from the
            // response don't remain. A null root skips all of this and notifies no one.
            GroupPin.deleteForGroup(context, group);
            GroupPin.saveGroupPins(context, group, jsonRoot);
            // Listeners are told that a list arrived but receive null; the pins exist only in
            // storage.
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
