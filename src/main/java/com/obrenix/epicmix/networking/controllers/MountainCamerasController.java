/*
 * Keeps the stored mountain camera list in step with the server and reads it back for one resort.
 * refreshMountainCameras builds a plain Request from the endpoint URL and timeout that Config
 * holds under "MountainCameras". The same key sets the throttle interval, and the request starts
 * only when the shared throttle has expired. On success the cameras are saved and listeners are
 * told that a list arrived, though they receive null. getMountainCameras then reads the stored
 * cameras of a single resort.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.data.MountainCamera;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import java.util.List;

import org.json.JSONObject;

public class MountainCamerasController extends BaseSimpleListController<MountainCamera> implements RequestListener {

    private static final String THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.MountainCamerasController";

    private static final String TAG = MountainCamerasController.class.getSimpleName();

    public MountainCamerasController(Context context) {
        super(context);
    }

    /**
     * Reads from storage only and starts no request.
     */
    public List<MountainCamera> getMountainCameras(Resort resort) {
        return MountainCamera.getByResort(getContext(), resort);
    }
    
    private Throttle getThrottle() {
        return Throttle.getThrottle(getContext(), THROTTLE_KEY_FORMAT);
    }

    /**
     * Returns null when the throttle has not expired; otherwise returns the request that was
     * started.
     */
    public Request refreshMountainCameras() {
        Request request = null;
        Throttle throttle = getThrottle();
        throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "MountainCameras"));
        if (throttle.isExpired()) {
            throttle.updateLastRequestTime();
            Context context = getContext();
            // No dedicated request class is used here: the URL and the timeout both come from
            // Config under the throttle's endpoint name.
            request = new Request(context, Config.getEndpoint(context, "MountainCameras"));
            request.setTimeout(Config.getEndpointTimeout(getContext(), "MountainCameras"));
            request.startRemote(this);
        }
        return request;
    }

    @Override
    public void requestDidSucceed(Request baseRequest, JSONObject jsonRoot) {
        // A null root goes through requestDidFail with a null message, so listeners see a failure
        // and the update time is not stamped.
        if (jsonRoot == null) {
            requestDidFail(baseRequest, null);
        } else {
            getThrottle().updateLastUpdateTime();
            MountainCamera.saveMountainCameras(getContext(), jsonRoot);
            // Listeners receive null in place of a list; the saved cameras are read through
            // getMountainCameras.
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
