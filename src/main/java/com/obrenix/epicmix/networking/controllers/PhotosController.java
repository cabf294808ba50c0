/*
 * Loads photos from the server for an album, a user or a resort day stat, page by page, stores
 * them and passes each page, with its paging info, to the listeners. Every combination of album,
 * user, stat and page has its own throttle, so refreshPhotos and didPreviousThrottleSucceed must
 * get the same arguments to reach the same throttle. When a response arrives, requestDidSucceed
 * rebuilds that key from the getters of the PhotosRequest and stamps its update time. It then
 * works out who owns the photos, clears older photos on a first page and saves the new ones. The
 * getPhotos overloads only read what is already stored.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.data.Album;
import com.obrenix.epicmix.data.Photo;
import com.obrenix.epicmix.data.ResortDayStat;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Page;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.requests.PhotosRequest;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import java.util.List;

import org.json.JSONObject;

public class PhotosController extends BasePagedListController<Photo> implements RequestListener {

    /**
     * For example, album 12 with no user, no stat and page 2 gives a key ending in
     * ".12.current.0.2"; with nothing set the key ends in ".0.current.0.0", because a null user is
     * written as "current".
     */
    private static final String THROTTLE_KEY_FORMAT = "com.obrenix.epicmix.networking.controllers.PhotosController.%d.%s.%d.%d";

    private static final String TAG = PhotosController.class.getSimpleName();

    public PhotosController(Context context) {
        super(context);
    }

    public List<Photo> getPhotos(Context context, Album album) {
        return Photo.getByAlbum(context, album, null);
    }

    public List<Photo> getPhotos(Context context, ResortDayStat resortDayStat) {
        return Photo.getByResortDayStat(context, resortDayStat);
    }

    public List<Photo> getPhotos(Context context, User user) {
        return Photo.getByUser(context, user);
    }

    private Throttle getThrottle(Album album, User user, ResortDayStat resortDayStat, Page page) {
        return Throttle.getThrottle(getContext(), String.format(THROTTLE_KEY_FORMAT,
                (album == null) ? 0 : album.getId(),
                user == null ? "current" : user.getId(),
                resortDayStat == null ? 0 : resortDayStat.getResortDayStatID(),
                page == null ? 0 : page.getPage()));
    }

    /**
     * When more than one source is given, album wins over user and user wins over stat. With none
     * of them no request is built, the throttle is not stamped and null comes back, the same
     * result as a throttled call.
     */
    private PhotosRequest refreshPhotos(Album album, User user, ResortDayStat resortDayStat, Page page) {
        PhotosRequest request = null;
        Throttle throttle = getThrottle(album, user, resortDayStat, page);
        throttle.setExpireTime(Config.getEndpointThrottle(getContext(), "Photos"));
        if (throttle.isExpired()) {
            if (album != null) {
                request = new PhotosRequest(getContext(), album, page);
            } else if (user != null) {
                request = new PhotosRequest(getContext(), user, page);
            } else if (resortDayStat != null) {
                // The stat request takes no page, yet the page still forms part of the throttle
                // key.
                request = new PhotosRequest(getContext(), resortDayStat);
            }
            // The request time is stamped only when a request actually starts, so a call with
            // nothing to fetch doesn't hold back a later valid one.
            if (request != null) {
                throttle.updateLastRequestTime();
                request.startRemote(this);
            }
        }
        return request;
    }

    public PhotosRequest refreshPhotos(Album album, Page page) {
        return refreshPhotos(album, null, null, page);
    }

    public PhotosRequest refreshPhotos(Album album) {
        return refreshPhotos(album, null, null, null);
    }

    public PhotosRequest refreshPhotos(User user, Page page) {
        return refreshPhotos(null, user, null, page);
    }
    
    public PhotosRequest refreshPhotos(ResortDayStat resortDayStat) {
        return refreshPhotos(null, null, resortDayStat, null);
    }
    
    /**
     * Pass the same four values that were given to refreshPhotos, because any difference selects
     * another throttle key.
     */
    public boolean didPreviousThrottleSucceed(Album album, User user, ResortDayStat resortDayStat, Page page) {
        Throttle throttle = getThrottle(album, user, resortDayStat, page);
        return throttle.didPreviousSucceed();
    }
    
    @Override
    public void requestDidSucceed(Request baseRequest, JSONObject jsonRoot) {
        if (jsonRoot == null) {
            requestDidFail(baseRequest, null);
        } else {
            Context context = getContext();
            PhotosRequest request = (PhotosRequest) baseRequest;
            User user = request.getUser();
            Album album = request.getAlbum();
            ResortDayStat resortDayStat = request.getResortDayStat();
            // Rebuilding the key from the request's own album, user, stat and page stamps the
            // throttle that allowed the request, provided the request returns the values it was
            // built with.
            Throttle throttle = getThrottle(album, user, resortDayStat, request.getPage());
            throttle.updateLastUpdateTime();
            // The photos' owner comes from the album first, then from the stat, then from the
            // request's user, and finally from the application's current user when all of these
            // give null.
            if (album != null) {
                user = album.getUser();
            } else if (resortDayStat != null) {
                user = resortDayStat.getUser();
            }
            if (user == null) {
                EpicApplication application = (EpicApplication) context.getApplicationContext();
                user = application.getCurrentUser();
            }
            // Previous photos for the same album, stat or user are deleted before saving the first
            // page, so removed photos don't linger; a later page adds to the earlier ones.
            if (request.getPage() == null || request.getPage().prevPage() == null) {
                if (album != null) {
                    Photo.delete(context, album);
                } else if (resortDayStat != null) {
                    Photo.delete(context, resortDayStat);
                } else {
                    // With neither an album nor a stat, the photos of the resolved user are
                    // cleared.
                    Photo.delete(context, user);
                }
            }
            List<Photo> photos = Photo.savePhotos(context, user, album, jsonRoot);
            // The page is read from the response, so listeners receive the paging info it carries
            // along with the photos.
            Page page = new Page(jsonRoot);
            notifyListenersOfListReceived(photos, page);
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
