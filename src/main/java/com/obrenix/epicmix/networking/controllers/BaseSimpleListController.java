/*
 * Sends the same listener events as the paged controller but for lists delivered whole, with no
 * Page; AlbumsController relies on it for its start, failure, list and finish events.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;

import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BaseSimpleListController<T> extends BaseController {

    /**
     * Duplicate adds are ignored and callback order is not fixed, since listeners sit in a
     * HashSet.
     */
    protected Set<SimpleListListener<T>> mListeners = new HashSet<SimpleListListener<T>>();

    public BaseSimpleListController(Context context) {
        super(context);
    }

    public void addListener(SimpleListListener<T> simpleListListener) {
        mListeners.add(simpleListListener);
    }

    public void removeListeners(SimpleListListener<T> simpleListListener) {
        mListeners.remove(simpleListListener);
    }

    public void removeAllListeners() {
        mListeners.clear();
    }

    public void notifyListenersOfListReceived(List<T> list) {
        for (SimpleListListener<T> listener : mListeners) {
            listener.listReceived(list);
        }
    }

    public void notifyListenersOfRequestStart() {
        for (SimpleListListener<T> listener : mListeners) {
            listener.dataRequestStarted();
        }
    }

    public void notifyListenersOfRequestFailure() {
        for (SimpleListListener<T> listener : mListeners) {
            listener.dataRequestFailed();
        }
    }

    public void notifyListenersOfRequestFinished() {
        for (SimpleListListener<T> listener : mListeners) {
            listener.dataRequestFinished();
        }
        // Clearing after the finish callback makes listeners one-shot: a screen must add itself
        // again for each request.
        removeAllListeners();
    }

}
