/*
 * Fetches season stats for one group, throttled per group id, and stores them with
 * Group.createOrUpdate. The saved group is then passed to every registered GroupListener.
 * retrieveGroupStats returns null without starting a request when that group's throttle has not
 * expired. The controller listens to its own requests and relays start, failure and finish to
 * listeners. After requestDidFinish the listener set is emptied, so listeners must register again
 * for each fetch.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.data.Group;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.GroupRequest;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.GroupListener;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class GroupController extends BaseController implements RequestListener {

    /**
     * The group id fills the placeholder, giving each group its own throttle; id "12" yields a key
     * ending in ".GroupController.12".
     */
    private static final String THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.GroupController.%s";

    protected Set<GroupListener> mListeners = new HashSet<GroupListener>();

    public GroupController(Context context) {
        super(context);
    }

    private Throttle getThrottle(String id) {
        return Throttle.getThrottle(getContext(), String.format(THROTTLE_KEY_FORMAT, id));
    }

    public GroupRequest retrieveGroupStats(String groupID) {
        GroupRequest request = null;

        Throttle throttle = getThrottle(groupID);
        throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "GroupSeasonStats"));
        // When the throttle has not expired, null is returned and listeners hear nothing.
        if (throttle.isExpired()) {
            // Stamped before sending, so repeat calls for the same group while this one runs are
            // throttled.
            throttle.updateLastRequestTime();
            request = new GroupRequest(getContext(), groupID);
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
            // The id is read back from the request, so the right group's throttle is stamped even
            // with several groups in flight.
            getThrottle(((GroupRequest) request).getId()).updateLastUpdateTime();
            Group group = Group.createOrUpdate(getContext(), json);

            notifyGroupListeners(group);
        }
    }

    @Override
    public void requestDidFail(Request request, String exceptionString) {
        Log.e(toString(), "fail");

        for (GroupListener l : mListeners) {
            l.dataRequestFailed();
        }
    }

    @Override
    public void requestDidStart() {
        for (GroupListener l : mListeners) {
            l.dataRequestStarted();
        }
    }

    @Override
    public void requestDidFinish() {
        for (GroupListener l : mListeners) {
            l.dataRequestFinished();
        }
        // Clears every listener, including any added after the request started.
        removeAllListeners();
    }

    // Listener Registration
    public void addListener(GroupListener l) {
        mListeners.add(l);
    }

    public void removeListener(GroupListener l) {
        mListeners.remove(l);
    }

    public void removeAllListeners() {
        mListeners.clear();
    }

    // Listener Notifications
    public void notifyGroupListeners(Group group) {
        for (GroupListener l : mListeners) {
            l.groupReceived(group);
        }
    }
}
