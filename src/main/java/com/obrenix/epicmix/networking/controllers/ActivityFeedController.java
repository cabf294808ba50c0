/*
 * Serves three kinds of activity feed (a user's own, their group's and their friends') from the
 * local database and refreshes them from the server behind a per-user, per-type throttle.
 * refreshActivityFeed starts an ActivityFeedRequest with this controller as its listener, so the
 * request later calls back requestDidStart, then requestDidSucceed or requestDidFail, then
 * requestDidFinish. The success path saves the returned items to the database and then tells
 * listeners which feed type changed, and callers read it again with getActivityFeed. Listeners
 * live in one shared set that requestDidFinish empties, so they must be added again before each
 * refresh.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.data.AssociatedFeedItem;
import com.obrenix.epicmix.data.FriendsFeedItem;
import com.obrenix.epicmix.data.Group;
import com.obrenix.epicmix.data.GroupFeedItem;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.data.UserFeedItem;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.ActivityFeedRequest;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.ActivityFeedListener;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;
import com.obrenix.epicmix.utils.DateUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFeedController extends BaseController implements RequestListener {
    //
    // ActivityFeedController is a controller that handles often used data from a database,
    // accesses remote data(from the server) when necessary,
    // and reports changes of data to any listeners.
    //

    // Constants

    // Keys of the activity feed response.
    public static final String KEY_ACTIVITY_FEED = "activityFeed";
    /**
     * Read only for group feeds; its parsed date is written to the current user's group.
     */
    private static final String KEY_LAST_ACTIVITY = "lastActivity";

    /**
     * The sanitized user id and the feed type fill the two slots, so each user and feed type get a
     * throttle of their own.
     */
    private static final String THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.ActivityFeedController.%s.%d";

    // Members

    //
    // Listeners that we should keep posted on the state of our data
    //
    protected Set<ActivityFeedListener> mListeners = new HashSet<ActivityFeedListener>();

    //
    // ActivityFeedController should be constructed with a valid context.
    //
    public ActivityFeedController(Context context) {
        super(context);
    }

    //
    // This method accesses the local database and may return 'stale' results.
    //
    public List<AssociatedFeedItem> getActivityFeed(int type, User user) {
        assert user!=null: "one must not get feeds for null users";
        // Each branch yields a list of a different AssociatedFeedItem subtype; an unknown type
        // gives an empty list rather than null.
        List<? extends AssociatedFeedItem> feedItems;
        switch(type) {
            case ActivityFeedRequest.TYPE_USER:
                feedItems = UserFeedItem.getForUser(getContext(), user);
                break;
            case ActivityFeedRequest.TYPE_FAMILY:
                // Family feeds are read for the user's group, looked up by the user's group id,
                // not for the user.
                feedItems = GroupFeedItem.getForGroup(getContext(), Group.getById(getContext(), user.getGroupId()));
                break;
            case ActivityFeedRequest.TYPE_FRIENDS:
                feedItems = FriendsFeedItem.getForUser(getContext(), user);
                break;
            default:
                feedItems = new ArrayList<AssociatedFeedItem>();
        }

        return (List<AssociatedFeedItem>)feedItems;
    }

    private String getThrottleKey(int type, User user) {
        // A null user maps to "current", and every character other than an ASCII letter or digit
        // becomes "#", so an id of ab-12 with type 1 gives a key ending in ".ab#12.1".
        String userId = user==null?"current":user.getId();
        userId = userId.replaceAll("[^A-Za-z0-9]", "#");
        return String.format(THROTTLE_KEY_FORMAT,userId, type);
    }
    private Throttle getThrottle(int type, User user) {
        return Throttle.getThrottle(getContext(),getThrottleKey(type,user));
    }

    //
    // Refreshes the feed of the given user. This method returns a ActivityFeedRequest,
    // but it may not access the network if the network was accessed recently.
    //
    public ActivityFeedRequest refreshActivityFeed(int type, User user) {
        assert user!=null: "user must not be null";
        Throttle throttle = getThrottle(type, user);
        ActivityFeedRequest activityFeedRequest = null;
        switch(type) {
            case ActivityFeedRequest.TYPE_USER:
                // The expiry window comes from the server config per endpoint; an unknown type
                // skips the switch and keeps whatever expiry the throttle already had.
                throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "UserActivities"));
                break;
            case ActivityFeedRequest.TYPE_FAMILY:
                throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "FamilyActivities"));
                break;
            case ActivityFeedRequest.TYPE_FRIENDS:
                throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "FriendActivities"));
                break;
        }
        if (throttle.isExpired()) {
            // The request time is stamped before the request starts, so calls inside the window
            // return null even while this request is still in flight.
            throttle.updateLastRequestTime();
            activityFeedRequest = new ActivityFeedRequest(getContext(), type, user);
            // Callbacks come back to this controller, not to the caller; the returned request is
            // null whenever the throttle has not expired.
            activityFeedRequest.startRemote(this);
        }
        return activityFeedRequest;
    }

    /**
     * Reads the throttle kept for this user and feed type; the only change this controller makes
     * to it on success is updateLastUpdateTime in requestDidSucceed.
     */
    public boolean didPreviousThrottleSucceed(int type, User user) {
        assert user!=null: "user must not be null";
        Throttle throttle = getThrottle(type, user);
        return throttle.didPreviousSucceed();
    }

    private void saveLastActivityDate(Date lastActivity) {
        Context context = getContext();
        // Does nothing when the date is null or when no user is signed in; a database failure is
        // only printed.
        if (lastActivity!=null) {
            User currentUser = ((EpicApplication)context.getApplicationContext()).getCurrentUser();
            if (currentUser!=null) {
                // The date is stored on the signed-in user's group, which need not be the group of
                // the request's user.
                Group group = Group.getById(context, currentUser.getGroupId());
                group.setLastActivity(lastActivity);
                try {
                    group.update();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //
    // RequestListener implementation
    //

    // Respond to a request having succeeded.
    @Override
    public void requestDidSucceed(Request r, JSONObject response) {
        // A null response is ignored: no throttle update, no save and no listener call.
        if (response!=null) {
            ActivityFeedRequest request = (ActivityFeedRequest) r;
            int type = request.getType();
            Throttle throttle = getThrottle(type, request.getUser());
            // The throttle is looked up with the request's user and type, matching the key that
            // refreshActivityFeed used.
            throttle.updateLastUpdateTime();

            JSONArray feed = response.optJSONArray(KEY_ACTIVITY_FEED);
            Context context = getContext();
            switch(type) {
                case ActivityFeedRequest.TYPE_USER:
                    UserFeedItem.saveUserFeedItems(context, request.getUser(), feed);
                    break;

                case ActivityFeedRequest.TYPE_FAMILY:
                    GroupFeedItem.saveGroupFeedItems(context, Group.getById(context, request.getUser().getGroupId()), feed);
                    saveLastActivityDate(DateUtils.parseNetworkDate(response.optString(KEY_LAST_ACTIVITY)));
                    break;

                case ActivityFeedRequest.TYPE_FRIENDS:
                    FriendsFeedItem.saveFriendsFeedItems(context, request.getUser(), feed);
                    break;
            }

            // Listeners learn only the feed type; they read the saved items back through
            // getActivityFeed.
            notifyListenersOfListReceived(request.getType());
        }
    }

    //
    // Respond to a Request having failed. Notify our listeners so we can show the UI.
    //
    @Override
    public void requestDidFail(Request request, String exception) {
        Log.e(this.toString(), "ActivityFeedController request failed");
        // Notify our listeners of progress.
        for (ActivityFeedListener listener : mListeners) {
            // The failure text is not passed on; listeners only learn that the request failed.
            listener.dataRequestFailed();
        }
    }

    //
    // Notify all our listeners that the request started.
    //
    public void requestDidStart() {
        for (ActivityFeedListener listener : mListeners) {
            listener.dataRequestStarted();
        }
    }

    //
    // Notify all our listeners that the request finished.
    //
    public void requestDidFinish() {
        for (ActivityFeedListener listener : mListeners) {
            listener.dataRequestFinished();
        }
        // Listeners are dropped after every finished request, so each one must be added again
        // before its next refresh.
        removeAllListeners();
    }

    //
    // These methods let objects interested in the lifecycle of the network operation associated
    // with the controller receive those calls meaningfully.
    //

    public void addListener(ActivityFeedListener listener) {
        mListeners.add(listener);
    }

    public void removeListeners(ActivityFeedListener listener) {
        mListeners.remove(listener);
    }

    public void removeAllListeners() {
        mListeners.clear();
    }

    //
    // Notify listeners of our events
    //

    public void notifyListenersOfListReceived(int type) {
        for (ActivityFeedListener listener : mListeners) {
            listener.listReceived(type);
        }
    }
}
