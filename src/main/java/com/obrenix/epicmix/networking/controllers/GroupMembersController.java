/*
 * Fetches the members of one group, throttled per group id, and saves each member with
 * User.createOrUpdate. The resulting list goes to listeners inherited from
 * BaseSimpleListController. retrieveMembers returns null and sends nothing when that group's
 * throttle has not expired. Otherwise it stamps the request time and starts a GroupMembersRequest
 * with this controller as its listener. Start, finish and failure are forwarded to the listeners.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.GroupMembersRequest;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMembersController extends BaseSimpleListController<User> implements RequestListener {

    /**
     * Filled with the group id, so each group is throttled separately.
     */
    private static final String THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.GroupMembersController.%s";

    /**
     * Taken from getClass at runtime, so a subclass logs under its own name.
     */
    private String TAG = getClass().getSimpleName();

    public GroupMembersController(Context context) {
        super(context);
    }

    private Throttle getThrottle(String id) {
        return Throttle.getThrottle(getContext(), String.format(THROTTLE_KEY_FORMAT, id));
    }

    public GroupMembersRequest retrieveMembers(String groupID) {
        GroupMembersRequest request = null;

        Throttle throttle = getThrottle(groupID);
        throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "GroupMembers"));
        if (throttle.isExpired()) {
            throttle.updateLastRequestTime();
            request = new GroupMembersRequest(getContext(), groupID);
            request.startRemote(this);
        }

        return request;
    }
    
    public boolean didPreviousThrottleSucceed(String groupId)
    {
        Throttle throttle = getThrottle(groupId);
        return throttle.didPreviousSucceed();
    }

    // Request Listener
    @Override
    public void requestDidSucceed(Request request, JSONObject json) {
        if (json != null) {
            // The group id comes from the finished request, so the matching throttle is stamped.
            getThrottle(((GroupMembersRequest) request).getId()).updateLastUpdateTime();
            JSONArray members = json.optJSONArray("groupMembers");

            // When "groupMembers" is missing, listeners get no list callback at all.
            if (members != null) {
                List<User> outUsers = new ArrayList<User>();
                for (int x = 0; x < members.length(); ++x) {
                    JSONObject member = members.optJSONObject(x);
                    // Each member is saved by its own createOrUpdate call, outside any
                    // transaction.
                    User user = User.createOrUpdate(getContext(), member);
                    outUsers.add(user);
                }

                notifyListenersOfListReceived(outUsers);
            }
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
