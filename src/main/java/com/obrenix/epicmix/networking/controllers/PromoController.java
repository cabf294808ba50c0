/*
 * Fetches the current promos each time it is asked, builds Promo objects from the response and
 * passes them to the listeners, which are then removed. The request calls back into this
 * controller, which passes on start, finish and failure and turns a null root into a failure. A
 * throttle under one fixed key has its update time stamped on success.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.data.Promo;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.PromoRequest;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import java.util.List;

import org.json.JSONObject;

public class PromoController extends BaseSimpleListController<Promo> implements RequestListener {

    private static final String THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.PromoController";

    private String TAG = getClass().getSimpleName();

    public PromoController(Context context) {
        super(context);
    }

    /**
     * The throttle is only used to stamp the update time. retrievePromo never checks it.
     */
    private Throttle getThrottle() {
        return Throttle.getThrottle(getContext(), THROTTLE_KEY_FORMAT);
    }

    /**
     * Every call starts a new request, so this never returns null.
     */
    public PromoRequest retrievePromo() {
        PromoRequest request = new PromoRequest(getContext());
        request.startRemote(this);
        return request;
    }

    @Override
    public void requestDidSucceed(Request baseRequest, JSONObject jsonRoot) {
        if (jsonRoot == null) {
            // A null root logs "EXCEPTION: null" and reports a failure; listeners stay registered
            // in that case.
            requestDidFail(baseRequest, null);
        } else {
            getThrottle().updateLastUpdateTime();
            List<Promo> promos = Promo.createPromos(getContext(), jsonRoot);
            // The promos are passed on before the listeners are removed, so each registered
            // listener receives this one result.
            notifyListenersOfListReceived(promos);
            removeAllListeners();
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
