/*
 * Fetches the current user's friend list, throttled by one persisted Throttle for this class, and
 * mirrors it into the local database. retrieveFriends starts a FriendsRequest only when the
 * throttle has expired, and otherwise returns null. On success, the user's old friend links are
 * deleted and rebuilt inside one database transaction from the "friends" array. Each friend gets a
 * created or updated User row and a UserFriend link carrying their leaderRank. Listeners inherited
 * from BaseSimpleListController then receive the list, and start, finish and failure callbacks are
 * forwarded to them too.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.data.DatabaseHelper;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.data.UserFriend;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.FriendsRequest;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsController extends BaseSimpleListController<UserFriend> implements RequestListener {
    private static final String
            THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.FriendsController";

    private final static String TAG = FriendsController.class.getSimpleName();

    public FriendsController(Context context) {
        super(context);
    }

    private Throttle getThrottle() {
        return Throttle.getThrottle(getContext(), THROTTLE_KEY_FORMAT);
    }

    public FriendsRequest retrieveFriends() {
        FriendsRequest request = null;

        Throttle throttle = getThrottle();
        // The expiry is read from config before every check, so a changed value applies on the
        // next call.
        throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "Friends"));
        // When not expired, this returns null and no listener callback follows, so callers must
        // handle null.
        if (throttle.isExpired()) {
            // Recorded before the request starts, so a second call made while this one is in
            // flight is throttled.
            throttle.updateLastRequestTime();
            request = new FriendsRequest(getContext());
            request.startRemote(this);
        }

        return request;
    }

    public boolean didPreviousThrottleSucceed() {
        Throttle throttle = getThrottle();
        return throttle.didPreviousSucceed();
    }

    // Request Listener
    @Override
    public void requestDidSucceed(Request request, JSONObject json) {
        // A null body produces no list and no failure notification.
        if (json != null) {
            // Stamped before the database work runs, so it is set even when the transaction below
            // fails.
            getThrottle().updateLastUpdateTime();

            final Context context = getContext();
            final JSONArray jsonFriends = json.optJSONArray("friends");
            final List<UserFriend> friends = new ArrayList<UserFriend>();

            // If "friends" is missing, the database is left untouched and listeners receive an
            // empty list.
            if (jsonFriends != null) {
                ConnectionSource cs = DatabaseHelper.getInstance(context).getConnectionSource();
                try {
                    // Wraps the delete and all re-inserts in one ORMLite transaction, so they
                    // commit or roll back together.
                    TransactionManager.callInTransaction(cs, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            User user = ((EpicApplication) context.getApplicationContext()).getCurrentUser();
                            // Delete old friend relationships.
                            UserFriend.deleteForUser(context, user);

                            int len = jsonFriends.length();
                            for (int i = 0; i < len; ++i) {
                                //Create or update the user dataset
                                JSONObject jsonFriend = jsonFriends.optJSONObject(i);
                                User friend = User.createOrUpdate(context, jsonFriend);

                                //Create the friend relationship
                                UserFriend uf = UserFriend.create(context, user, friend, jsonFriend.optInt("leaderRank", 0));
                                friends.add(uf);
                            }
                            return null;
                        }
                    });
                } catch (SQLException e) {
                    e.printStackTrace();
                    // On failure, listeners get only the failure, and the partly filled list is
                    // discarded.
                    notifyListenersOfRequestFailure();
                    return;
                }
            }

            notifyListenersOfListReceived(friends);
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
