/*
 * Downloads the pin list for a given user, or for the signed-in user when none is given, replaces
 * that user's stored pins with the response and passes the saved pins to the inherited list
 * listeners. refreshPins is gated by a Throttle keyed on the user, and the RequestListener
 * callbacks map onto the base class's notify methods.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.data.UserPin;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.UserPinsRequest;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import java.util.List;

import org.json.JSONObject;

public class UserPinsController extends BaseSimpleListController<UserPin> implements RequestListener {
    /**
     * Filled with the user id, or "current" for a null user, so each user has a separate throttle.
     */
    private static final String THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.UserPinsController.%s";
    /**
     * An instance field built from the runtime class, so a subclass logs under its own name.
     */
    private String TAG = this.getClass().getSimpleName();

    public UserPinsController(Context context) {
        super(context);
    }

    private Throttle getThrottle(User user) {
        return Throttle.getThrottle(getContext(), String.format(THROTTLE_KEY_FORMAT, (user == null) ? "current" : user.getId()));
    }

    public UserPinsRequest refreshPins(User user) {
        UserPinsRequest request = null;

        Throttle throttle = getThrottle(user);
        throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "UserPins"));

        if (throttle.isExpired()) {
            throttle.updateLastRequestTime();
            request = new UserPinsRequest(getContext(), user);
            request.startRemote(this);
        }

        // Null means the throttle had not expired and no request was started.
        return request;
    }

    public boolean didPreviousThrottleSucceed(User user) {
        Throttle throttle = getThrottle(user);
        return throttle.didPreviousSucceed();
    }

    // RequestListener functions
    @Override
    public void requestDidSucceed(Request r, JSONObject json) {
        if (json == null) {
            requestDidFail(r, null);
        } else {
            UserPinsRequest request = (UserPinsRequest) r;

            User user = request.getUser();

            // Updated before the null user is replaced below, so the "current" key used when the
            // request started is the one marked.
            getThrottle(user).updateLastUpdateTime();

            Context context = getContext();
            if (user == null) {
                // A request made for no specific user saves its pins under the application's
                // current user.
                user = ((EpicApplication) context.getApplicationContext()).getCurrentUser();
            }

            // Old pins are deleted first so the stored set matches the response, and the pins
            // saved from it are the ones sent to listeners.
            UserPin.deleteForUser(context, user);
            List<UserPin> pins = UserPin.saveUserPins(context, user, json);

            notifyListenersOfListReceived(pins);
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
