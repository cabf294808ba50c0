/*
 * Fetches the server configuration and saves it through Config, with no listeners to tell.
 * refreshConfig starts a request only when the single shared throttle has expired or Config
 * reports a possibly bad config. The success callback then stamps the throttle and saves the
 * response.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import org.json.JSONObject;

public class ConfigController extends BaseController implements RequestListener {

    // CONSTANTS
    private final static String THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.ConfigController";

    public ConfigController(Context context) {
        super(context);
    }

    private Throttle getThrottle() {
        Throttle throttle = Throttle.getThrottle(getContext(), THROTTLE_KEY_FORMAT);
        // The expiry is set on every lookup, so both refreshConfig and the success callback see
        // the window from the current config.
        throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "ServerConfig"));
        return throttle;
    }

    public void refreshConfig() {
        Throttle throttle = getThrottle();
        Context context = getContext();
        // A possibly bad config forces a request even inside the throttle window.
        if (throttle.isExpired() || Config.hasPotentiallyBadConfig(context)) {
            throttle.updateLastRequestTime();
            Request request = new Request(getContext(), Config.getEndpoint(context, "ServerConfig"));
            request.setTimeout(Config.getEndpointTimeout(context, "ServerConfig"));
            request.startRemote(this);
        }
    }

    //
    // RequestListener implementation
    //

    @Override
    public void requestDidSucceed(Request r, JSONObject response) {
        if (response != null) {
            getThrottle().updateLastUpdateTime();
            Config.saveConfig(getContext(), response);
        } else {
            // A null response only reaches the logging failure path; the request time was already
            // stamped, so no new request starts until the window ends unless the config is flagged
            // bad.
            requestDidFail(r, null);
        }
    }

    @Override
    public void requestDidFail(Request request, String exception) {
        Log.d(this.getClass().getSimpleName(), "EXCEPTION: " + exception);
    }

    @Override
    public void requestDidStart() {

    }

    @Override
    public void requestDidFinish() {

    }

}
