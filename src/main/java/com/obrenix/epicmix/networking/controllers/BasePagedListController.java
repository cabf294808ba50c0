/*
 * Holds a set of PagedListListener callbacks and sends each event of a paged list request to all
 * of them. Subclasses call the notify methods from their request callbacks, passing the list
 * together with its Page.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;

import com.obrenix.epicmix.networking.Page;
import com.obrenix.epicmix.networking.requests.listeners.PagedListListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BasePagedListController<T> extends BaseController {

    /**
     * A HashSet, so a listener added twice is called once and the callback order is not fixed.
     */
    protected Set<PagedListListener<T>> mListeners = new HashSet<PagedListListener<T>>();

    public BasePagedListController(Context context) {
        super(context);
    }

    public void addListener(PagedListListener<T> pagedListListener) {
        mListeners.add(pagedListListener);
    }

    public void removeListeners(PagedListListener<T> pagedListListener) {
        mListeners.remove(pagedListListener);
    }

    public void removeAllListeners() {
        mListeners.clear();
    }

    public void notifyListenersOfListReceived(List<T> list, Page page) {
        for (PagedListListener<T> listener : mListeners) {
            listener.listReceived(list, page);
        }
    }

    public void notifyListenersOfRequestStart() {
        for (PagedListListener<T> listener : mListeners) {
            listener.dataRequestStarted();
        }
    }

    public void notifyListenersOfRequestFailure() {
        for (PagedListListener<T> listener : mListeners) {
            listener.dataRequestFailed();
        }
    }

    public void notifyListenersOfRequestFinished() {
        for (PagedListListener<T> listener : mListeners) {
            listener.dataRequestFinished();
        }
        // Listeners are dropped once a request finishes, so each must be added again before the
        // next request.
        removeAllListeners();
    }

}
