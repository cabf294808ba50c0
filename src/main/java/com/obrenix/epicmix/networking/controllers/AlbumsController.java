/*
 * Serves photo albums for a user from the local database and replaces them with the server's copy
 * on refresh, at most once per throttle window. refreshAlbums starts an AlbumsRequest with this
 * controller as its listener. The success callback deletes the user's stored albums, saves the new
 * ones and hands the saved list to the listeners kept by the base class, which are cleared when
 * the request finishes.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.data.Album;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.AlbumsRequest;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import java.util.List;

import org.json.JSONObject;

/**
 * AlbumsController is a controller that handles often used data from a database,
 * accesses remote data(from the server) when necessary,
 * and reports changes of data to any listeners.
 *
 * Calling {@link #getAlbums(User)} or some variation accesses data from the database, if any exists.
 * Albums fetched from the database may be 'stale', and do not get refreshed automatically.
 *
 * Calling {@link #refreshAlbums(User)} refreshes albums from the internet.
 * Albums fetched from the internet always overwrite albums stored in the database (on network success).
 */
public class AlbumsController extends BaseSimpleListController<Album> implements RequestListener {
    /**
     * Filled with the raw user id, or "current" for a null user; the id is used unchanged.
     */
    private static final String THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.AlbumsController.%s";

    private static final String TAG = AlbumsController.class.getSimpleName();

    public AlbumsController(Context context) {
        super(context);
    }

    /**
     * @see Album#getById
     * @param albumId ID of an album
     * @return the photo Album with that ID
     */
    public Album getAlbum(int albumId) {
        return Album.getById(getContext(), albumId);
    }

    public Album getAlbum(User user, int timeTagId) {
        return Album.getAlbum(getContext(), user, timeTagId);
    }

    public List<Album> getAlbums(User user) {
        return Album.getByUser(getContext(), user);
    }
    /**
     * @see Album#getByUser
     * @return a collection of albums for the current user {@link EpicApplication#getCurrentUser()}
     */
    public List<Album> getAlbums() {
        return getAlbums(((EpicApplication)getContext().getApplicationContext()).getCurrentUser());
    }

    /**
     * @see Album#getByUser
     * @param includeAllTimeAlbum indicates if the all album should be included
     * @param albumCount limit on the number of albums to return
     * @return a collection of albums for the current user {@link EpicApplication#getCurrentUser()}
     */
    public List<Album> getAlbums(boolean includeAllTimeAlbum, int albumCount) {
        return Album.getByUser(getContext(), ((EpicApplication)getContext().getApplicationContext()).getCurrentUser(), includeAllTimeAlbum, albumCount);
    }

    private Throttle getThrottle(User user) {
        return Throttle.getThrottle(getContext(),String.format(THROTTLE_KEY_FORMAT, user==null?"current":user.getId()));
    }

    /**
     * Will make a network request for albums, unless a network request was made recently.
     * @param user user to get albums for
     * @return a Request object, or NULL if we did not make a request
     */
    public AlbumsRequest refreshAlbums(User user) {
        Throttle throttle = getThrottle(user);
        // The window is read from the server config again on every call, so a config change takes
        // effect on the next refresh.
        throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "PhotoAlbums"));
        AlbumsRequest request = null;

        if (throttle.isExpired()) {
            // Stamping the request time before starting means a second call within the window
            // returns null even if the first is still pending.
            throttle.updateLastRequestTime();
            request = new AlbumsRequest(getContext(), user);
            request.startRemote(this);
        }
        return request;
    }

    public boolean didPreviousThrottleSucceed(User user) {
        Throttle throttle = getThrottle(user);
        return throttle.didPreviousSucceed();
    }

// region RequestListener methods

    @Override
    public void requestDidSucceed(Request r, JSONObject response) {
        if (response!=null) {
            Context context = getContext();
            AlbumsRequest request = (AlbumsRequest)r;
            User user = request.getUser();
            // The throttle is updated under the request's own user, so a null user updates the
            // "current" key before the user is resolved below.
            getThrottle(user).updateLastUpdateTime();
            if (user==null) {
                user = ((EpicApplication)context.getApplicationContext()).getCurrentUser();
            }
            // Deleting first makes the response a full replacement: albums missing from it are
            // gone from the database.
            Album.deleteForUser(context, user);
            List<Album> albums = Album.saveAlbums(context, user, response);
            notifyListenersOfListReceived(albums);
        } else {
            // A null response, as from a body that is not valid JSON, is treated as a failure so
            // listeners still hear about it.
            requestDidFail(r, null);
        }
    }

    @Override
    public void requestDidFail(Request request, String exception) {
        // The exception text is null when reached from the null-response path above.
        Log.d(TAG, "EXCEPTION: " + exception);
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

// endregion RequestListener methods
}
