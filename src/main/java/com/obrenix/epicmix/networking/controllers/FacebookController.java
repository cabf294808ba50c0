/*
 * Shares pins, earned pins and photos to Facebook by calling server endpoints, following the
 * ShareController flow. checkHasNetwork asks the server whether the user has Facebook linked.
 * authorize runs the Facebook SDK login dialog and keeps the resulting access token, which the
 * send methods append as an extra request parameter. payloadSent reads the status field of the
 * server's reply to report success or failure. The Facebook instance is created lazily and cleared
 * by unauthorize, and onActivityResult passes activity results to it so its login can finish.
 */
package com.obrenix.epicmix.networking.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.obrenix.epicmix.activities.BaseActivity;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.requests.AuthenticatedRequest;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class FacebookController extends ShareController
{
	private static final String		FACEBOOK_APP_ID			= "YOUR_FACEBOOK_APP_ID";
	private static final String		KEY_HAS_FACEBOOK		= "HasFacebook";
	private static final String		KEY_STATUS				= "FacebookStatus";
	/**
	 * Query parameter name under which the access token is sent to the server.
	 */
	private static final String		PARAM_FACEBOOK_TOKEN	= "authToken";
	
	private Facebook				mFacebook;
	private String					mAccessToken;
	private String					mMountain;
	
	public FacebookController(BaseActivity activity)
	{
		super(activity);
	}
	
	/**
	 * Return this controller's instance of Facebook, creating it if needed
	 * 
	 * @return the Facebook instance
	 */
	private Facebook getFacebook()
	{
		// Created on first use; unauthorize sets it back to null, so the next authorize builds a
		// fresh instance.
		if(mFacebook == null)
		{
			mFacebook = new Facebook(FACEBOOK_APP_ID);
		}
		return mFacebook;
	}
	
	@Override
	protected void checkHasNetwork()
	{
		AuthenticatedRequest request = new AuthenticatedRequest(getContext(), Config.getEndpoint(getContext(), "SharingHasFacebook"));
		request.setTimeout(Config.getEndpointTimeout(getContext(), "SharingHasFacebook"));
		request.startRemote(new RequestListener() {
			@Override
			public void requestDidStart()
			{
				// Nothing
			}
			
			@Override
			public void requestDidSucceed(Request req, String text)
			{
				JSONObject jsonObject = getJSONObject(text);
				if(jsonObject != null)
				{
					// A missing or non-boolean HasFacebook counts as false, so the user is treated
					// as having no Facebook rather than as a failure.
					if(jsonObject.optBoolean(KEY_HAS_FACEBOOK, false))
					{
						doesHaveNetwork();
					}
					else
					{
						doesNotHaveNetwork();
					}
				}
				else
				{
					// An unparseable body is reported as a failure, with the raw text as the
					// message.
					reportFailure(text);
				}
			}
			
			@Override
			public void requestDidFail(Request request, String exceptionString)
			{
				reportFailure(exceptionString);
			}
			
			@Override
			public void requestDidFinish()
			{
				// Nothing
			}
		});
	}
	
	@Override
	protected void authorize()
	{
		Activity activity = getActivity();
		// The login dialog needs an activity; without one, this returns without reporting
		// anything.
		if(activity == null)
		{
			return;
		}
		
		Facebook facebook = getFacebook();
		facebook.authorize(activity, new Facebook.DialogListener()
		{
			@Override
			public void onFacebookError(FacebookError e)
			{
				reportFailure(e.getLocalizedMessage());
			}
			
			@Override
			public void onError(DialogError e)
			{
				reportFailure(e.getLocalizedMessage());
			}
			
			@Override
			public void onComplete(Bundle values)
			{
				// The token is kept so the later send calls can add it to their parameters;
				// mFacebook is set here because getFacebook ran above.
				mAccessToken = mFacebook.getAccessToken();
				networkAuthorized();
			}
			
			@Override
			public void onCancel()
			{
				reportFailure("canceled");
			}
		});
	}
	
	@Override
	protected void unauthorize()
	{
		if(mFacebook != null)
		{
			try
			{
				// Errors from logout are only printed, and both fields are cleared below either
				// way.
				mFacebook.logout(getContext());
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		mFacebook = null;
		mAccessToken = null;
	}
	
	@Override
	protected void payloadSent(String response)
	{
		JSONObject jsonObject = getJSONObject(response);
		if(jsonObject == null)
		{
			reportFailure(response);
		}
		else if(jsonObject.optInt(KEY_STATUS, -1) == 0)
		{
			trackShare("facebook", mMountain);
			reportSuccess();
		}
		else
		{
			// The failure carries the server's Message text, or an empty string when there is
			// none.
			reportFailure(jsonObject.optString("Message", ""));
		}
	}
	
	private void sendFacebookPin(PinSharePayload payload, String urlKey)
	{
		mMountain = payload.getMountain();
		
		Context context = getContext();
		// Holds name/value pairs: two entries for the pin id, plus two more only when a token is
		// held. For pin 7 with a token the array is pinId, "7", authToken, token.
		String[] params = new String[2 + (mAccessToken == null ? 0 : 2)];
		params[0] = "pinId";
		params[1] = String.valueOf(payload.getObject().getId());
		if(mAccessToken != null)
		{
			params[2] = PARAM_FACEBOOK_TOKEN;
			params[3] = mAccessToken;
		}
		AuthenticatedRequest request = new AuthenticatedRequest(context, Config.getEndpoint(context, urlKey, params));
		request.setTimeout(Config.getEndpointTimeout(getContext(), urlKey));
		request.startRemote(new SendPayloadListener());
	}
	
	@Override
	protected void sendPinPayload(PinSharePayload payload)
	{
		sendFacebookPin(payload, "SharingPostPinToFacebook");
	}
	
	@Override
	protected void sendUserPinPayload(UserPinSharePayload payload)
	{
		sendFacebookPin(payload, "SharingPostEarnedPinToFacebook");
	}
	
	@Override
	protected void sendPhotoPayload(PhotoSharePayload payload)
	{
		mMountain = payload.getMountain();
		
		Context context = getContext();
		// Same scheme for photos: four entries for caption and asset id, six when a token is
		// present.
		String[] params = new String[4 + (mAccessToken == null ? 0 : 2)];
		params[0] = "caption";
		params[1] = payload.getMessage();
		params[2] = "profileAssetId";
		params[3] = String.valueOf(payload.getObject().getProfileAssetId());
		if(mAccessToken != null)
		{
			params[4] = PARAM_FACEBOOK_TOKEN;
			params[5] = mAccessToken;
		}
		AuthenticatedRequest request = new AuthenticatedRequest(context, Config.getEndpoint(context, "SharingPostPhotoToFacebook", params));
		request.setTimeout(Config.getEndpointTimeout(getContext(), "SharingPostPhotoToFacebook"));
		request.startRemote(new SendPayloadListener());
	}
	
	@Override
	protected void populatePinMessage(PinSharePayload payload)
	{
		// Facebook pin posts need no message text, so population completes at once without a
		// request.
		messagePopulated();
	}
	
	@Override
	protected void populateUserPinMessage(UserPinSharePayload payload)
	{
		messagePopulated();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Before authorize has created an instance there is nothing to pass results to, so they
		// are dropped.
		if(mFacebook != null)
		{
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		}
	}
}
