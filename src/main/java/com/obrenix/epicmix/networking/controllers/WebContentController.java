/*
 * Downloads raw text from any URL and hands it to registered WebContentListener instances, with no
 * throttle, so every getWebContent call starts a new request. Registration is one-shot: the set is
 * cleared after each success or failure, so listeners must be added before each call.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;
import com.obrenix.epicmix.networking.requests.listeners.WebContentListener;

import java.util.HashSet;
import java.util.Set;

public class WebContentController implements RequestListener {
    protected Set<WebContentListener> mListeners;

    private static final String TAG = WebContentController.class.getSimpleName();

    private Context mContext;

    public WebContentController(Context context) {
        // Keeps the application context so the controller does not hold on to an activity passed
        // in.
        mContext = context.getApplicationContext();
        mListeners = new HashSet<WebContentListener>();
    }

    // RequestListener
    @Override
    public void requestDidSucceed(Request request, String text) {
        // Listeners are cleared after delivery, so each registration receives at most one result.
        notifyListenersOfWebContentReceived(text);
        removeAllListeners();
    }

    @Override
    public void requestDidFail(Request request, String exceptionString) {
        Log.d(TAG, "EXCEPTION: " + exceptionString);
        notifyListenersOfFailureToReceiveContent();
        removeAllListeners();
    }

    @Override
    public void requestDidStart() {
        // nop
    }

    @Override
    public void requestDidFinish() {
        // nop
    }

    // WebContentListener
    public void addListener(WebContentListener l) {
        mListeners.add(l);
    }

    public void removeListeners(WebContentListener l) {
        mListeners.remove(l);
    }

    public void removeAllListeners() {
        mListeners.clear();
    }

    public void notifyListenersOfWebContentReceived(String content) {
        for (WebContentListener l : mListeners) {
            l.contentReceived(content);
        }
    }

    public void notifyListenersOfFailureToReceiveContent() {
        for (WebContentListener l : mListeners) {
            l.failureToReceiveContent();
        }
    }

    // API
    public Request getWebContent(String url) {
        Request request = new Request(mContext, url);
        // The timeout is looked up with the URL itself as the endpoint name.
        request.setTimeout(Config.getEndpointTimeout(mContext, url));
        request.startRemote(this);

        return request;
    }
}
