/*
 * Fetches and updates the user's social sharing preferences and saves each response for the
 * current user. Both refreshShareSettings and updateShareSettings pass this controller to the
 * request as its listener. Responses therefore come back here first and are then relayed to the
 * listeners inherited from SimplePostController. All of those listeners are removed once the
 * request finishes.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.data.ShareSettings;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.SimplePostRequest;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareSettingsController extends SimplePostController implements RequestListener
{
    private static final String TAG = ShareSettingsController.class.getSimpleName();
    
    /**
     * Form field names for updateShareSettings; each of the four flags is sent as "true" or
     * "false".
     */
    private static final String PARAM_NETWORK = "type";
    private static final String PARAM_LEVEL = "levelup";
    private static final String PARAM_CHECKIN = "checkin";
    private static final String PARAM_PHOTO = "photo";
    private static final String PARAM_PIN = "pin";
    
    public ShareSettingsController(Context context)
    {
        super(context);
    }

    
    /**
     * Posts to the SettingsGet endpoint with no form fields; requestDidSucceed saves the reply.
     */
    public void refreshShareSettings()
    {
        Context context = getContext();
        
        SimplePostRequest newRequest = new SimplePostRequest(context, Config.getEndpoint(context, "SettingsGet"));
        
        newRequest.setTimeout(Config.getEndpointTimeout(getContext(), "SettingsGet"));
        
        newRequest.startRemote(this);
    }

    
    /**
     * Sends the network name and four flags. For example, level-ups on and everything else off
     * gives levelup=true, checkin=false, photo=false, pin=false.
     */
    public void updateShareSettings(ShareSettings settings)
    {
        Context context = getContext();
        
        SimplePostRequest newRequest = new SimplePostRequest(context, Config.getEndpoint(context, "SettingsPost"));
        
        newRequest.setTimeout(Config.getEndpointTimeout(getContext(), "SettingsPost"));

        newRequest.addPostDataItem(new BasicNameValuePair(PARAM_NETWORK, settings.getNetwork()));
        newRequest.addPostDataItem(new BasicNameValuePair(PARAM_LEVEL, Boolean.toString(settings.isLevelUpEnabled())));
        newRequest.addPostDataItem(new BasicNameValuePair(PARAM_CHECKIN, Boolean.toString(settings.isCheckinsEnabled())));
        newRequest.addPostDataItem(new BasicNameValuePair(PARAM_PHOTO, Boolean.toString(settings.isPhotosEnabled())));
        newRequest.addPostDataItem(new BasicNameValuePair(PARAM_PIN, Boolean.toString(settings.isPinsEnabled())));
        
        newRequest.startRemote(this);
    }
    
    
    @Override
    public void requestDidSucceed(Request request, String result)
    {
        // A body that is not valid JSON only prints a stack trace, so nothing is saved, yet
        // listeners are still told of success.
        JSONObject json = null;
        try
        {
            json = new JSONObject(result);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        if (json != null)
        {
            Context context = getContext();
            ShareSettings.saveSettings(context,
                    ((EpicApplication)context.getApplicationContext()).getCurrentUser(), json);
        }

        // Listeners receive null instead of the response body.
        reportSuccess(request, null);
    }

    
    @Override
    public void requestDidFail(Request request, String errorMessage)
    {
        Log.d(TAG, "EXCEPTION: " + errorMessage);
        
        reportFailure(request, errorMessage);
    }

    
    @Override
    public void requestDidFinish()
    {
        // Listeners are notified before they are cleared, so each registration lasts for one
        // request. Clearing first would drop the finish notice.
        super.requestDidFinish();
        
        removeAllListeners();
    }
}
