/*
 * Relays the outcome of POST requests to any number of registered listeners. The controller is
 * passed as the listener of each request it starts, and it forwards every callback to each entry
 * in mListeners. It logs the body or error text before passing on a success or failure.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import java.util.HashSet;
import java.util.Set;

public class SimplePostController extends BaseController implements RequestListener
{
    /**
     * Because this is a set, adding the same listener twice registers it once, and the order of
     * calls is not defined. The loops run over this live set, so a listener that adds or removes
     * listeners inside a callback causes ConcurrentModificationException.
     */
    protected Set<RequestListener> mListeners = new HashSet<RequestListener>();
    
    public SimplePostController(Context context)
    {
        super(context);
    }
    
    
    public void addListener(RequestListener l)
    {
        mListeners.add(l);
    }
    
    
    public void removeListener(RequestListener l)
    {
        mListeners.remove(l);
    }
    
    
    public void removeAllListeners()
    {
        mListeners.clear();
    }
    
    
    protected void reportSuccess(Request request, String result)
    {
        for (RequestListener l : mListeners)
        {
            l.requestDidSucceed(request, result);
        }
    }
    
    
    protected void reportFailure(Request request, String errorMessage)
    {
        for (RequestListener l : mListeners)
        {
            l.requestDidFail(request, errorMessage);
        }
    }

    
    @Override
    public void requestDidSucceed(Request request, String result)
    {
        Log.d(toString(), result);

        reportSuccess(request, result);
    }

    
    @Override
    public void requestDidFail(Request request, String errorMessage)
    {
        Log.d(toString(), errorMessage);
        
        reportFailure(request, errorMessage);
    }

    
    @Override
    public void requestDidStart()
    {
        for (RequestListener l : mListeners)
        {
            l.requestDidStart();
        }
    }

    
    @Override
    public void requestDidFinish()
    {
        for (RequestListener l : mListeners)
        {
            l.requestDidFinish();
        }
    }
}
