/*
 * Serves stored weather forecasts and snow conditions for a resort, and refreshes them from the
 * server when its throttle allows. The two getters read only local storage. refreshWeather starts
 * a WeatherRequest whose successful response is saved through SnowCondition.saveSnowConditions
 * before list listeners are told, so callers read fresh data with the getters after the result
 * callback.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.SnowCondition;
import com.obrenix.epicmix.data.WeatherForecast;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.WeatherRequest;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import java.util.List;

import org.json.JSONObject;

public class WeatherController extends BaseSimpleListController<WeatherForecast> implements RequestListener {
    /**
     * One fixed key, so a single throttle covers weather for every resort and user.
     */
    private static final String THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.WeatherController";
    private static final String TAG = WeatherController.class.getSimpleName();

    public WeatherController(Context context) {
        super(context);
    }

    // DB information retrieval functions
    public List<WeatherForecast> getWeatherForecast(Resort resort) {
        return WeatherForecast.getByResort(getContext(), resort);
    }

    public SnowCondition getSnowConditions(Resort resort) {
        return SnowCondition.getByResort(getContext(), resort);
    }

    private Throttle getThrottle() {
        return Throttle.getThrottle(getContext(), THROTTLE_KEY_FORMAT);
    }

    public WeatherRequest refreshWeather() {
        WeatherRequest request = null;

        Throttle throttle = getThrottle();
        // The interval comes from the "Weather" endpoint setting and is reapplied on each call.
        throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "Weather"));

        if (throttle.isExpired()) {
            throttle.updateLastRequestTime();
            request = new WeatherRequest(getContext());
            request.startRemote(this);
        }

        // Null means the throttle had not expired and no request was started, so no callbacks
        // follow.
        return request;
    }

    // RequestListener functions
    @Override
    public void requestDidSucceed(Request request, JSONObject json) {
        // A null body is routed through the failure path so listeners get a failure rather than a
        // result.
        if (json == null) {
            requestDidFail(request, null);
        } else {
            getThrottle().updateLastUpdateTime();

            SnowCondition.saveSnowConditions(getContext(), json);
            // Listeners receive null, not a forecast list.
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
