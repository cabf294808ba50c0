/*
 * Shares pins, earned pins and photos by email through the ShareController flow. Email needs no
 * authorization, and checkHasNetwork reports the network as available without asking the server.
 * For each kind of item, the populate method asks a server endpoint for subject and message text,
 * and EmailMessageListener stores them on the payload before calling messagePopulated. The send
 * methods then open a system chooser with an ACTION_SEND intent. When onActivityResult receives
 * the matching request code, it records the share using the mountain saved at send time and
 * reports the flow finished.
 */
package com.obrenix.epicmix.networking.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obrenix.epicmix.activities.BaseActivity;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.requests.AuthenticatedRequest;
import com.obrenix.epicmix.networking.requests.Request;

import org.json.JSONObject;

public class EmailController extends ShareController
{
	private static final String		KEY_EMAIL_SUBJECT	= "subject";
	/**
	 * Request code linking startActivityForResult to onActivityResult; results carrying any other
	 * code are ignored here.
	 */
	private static final int		REQUEST_EMAIL		= 55;
	
	private String					mMountain;
	
	public EmailController(BaseActivity activity)
	{
		super(activity);
	}
	
	@Override
	protected void checkHasNetwork()
	{
		// Answers at once with no request, since email sharing has no account to check.
		doesHaveNetwork();
	}
	
	@Override
	protected void authorize()
	{
		// Empty override: Email does not need authorization
	}
	
	@Override
	protected void unauthorize()
	{
		// Nothing to do
	}
	
	@Override
	protected void payloadSent(String response)
	{
		// Nothing to do
	}
	
	private void sendPayload(SharePayload payload)
	{
		Activity activity = getActivity();
		// With no activity nothing is sent and no result will come back, so this method produces
		// neither a finish nor a failure.
		if(activity != null)
		{
			// Kept in a field because the result arrives later in onActivityResult, which has no
			// payload to read it from.
			mMountain = payload.getMountain();
			
			// Set up to send email
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, payload.getSubject());
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, payload.getMessage());
			
			// Email activity started here.
			activity.startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), REQUEST_EMAIL);			
		}
	}
	
	/**
	 * Set up email to send a message for the pin
	 */
	@Override
	protected void sendPinPayload(PinSharePayload payload)
	{
		// Set up email
		sendPayload(payload);
	}
	
	@Override
	protected void sendUserPinPayload(UserPinSharePayload payload)
	{
		// Set up email
		sendPayload(payload);
	}
	
	@Override
	protected void sendPhotoPayload(PhotoSharePayload payload)
	{
		// Set up email
		sendPayload(payload);
	}
	
	@Override
	protected void populatePhotoMessage(PhotoSharePayload payload)
	{
		// Send a request to the server to populate the message fields
		Context context = getContext();
		// After the endpoint key come name/value pairs: for profile asset 42 they are
		// deviceType=android and profileAssetId=42.
		AuthenticatedRequest request = new AuthenticatedRequest(context, Config.getEndpoint(context, "SharingEmailPhotoMessage", "deviceType", "android", "profileAssetId", String.valueOf(payload.getObject().getProfileAssetId())));
		request.setTimeout(Config.getEndpointTimeout(getContext(), "SharingEmailPhotoMessage"));
		request.startRemote(new EmailMessageListener(payload));
	}
	
	@Override
	protected void populatePinMessage(PinSharePayload payload)
	{
		// Send a request to the server to populate the message fields
		Context context = getContext();
		AuthenticatedRequest request = new AuthenticatedRequest(context, Config.getEndpoint(context, "SharingEmailPinMessage", "deviceType", "android", "pinId", String.valueOf(payload.getObject().getId())));
		request.setTimeout(Config.getEndpointTimeout(getContext(), "SharingEmailPinMessage"));
		request.startRemote(new EmailMessageListener(payload));
	}
	
	@Override
	protected void populateUserPinMessage(UserPinSharePayload payload)
	{
		// Send a request to the server to populate the message fields
		Context context = getContext();
		AuthenticatedRequest request = new AuthenticatedRequest(context, Config.getEndpoint(context, "SharingEmailEarnedPinMessage", "deviceType", "android", "pinId", String.valueOf(payload.getObject().getId())));
		request.setTimeout(Config.getEndpointTimeout(getContext(), "SharingEmailEarnedPinMessage"));
		request.startRemote(new EmailMessageListener(payload));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// resultCode is not checked, so a cancelled chooser is still tracked as a share and
		// reported finished.
		if(REQUEST_EMAIL == requestCode)
		{
			trackShare("email", mMountain);
			reportFinished();
		}
	}
	
	protected class EmailMessageListener extends MessageListener
	{
		private SharePayload mPayload;
		
		public EmailMessageListener(SharePayload payload)
		{
			mPayload = payload;
		}
		
		@Override
		public void requestDidSucceed(Request req, String text)
		{
			JSONObject jsonObject = getJSONObject(text);
			// A body that getJSONObject cannot turn into an object is reported as a failure with
			// no message.
			if(jsonObject == null)
			{
				reportFailure(null);
			}
			else
			{
				// Missing keys fall back to empty strings, so a partial response still counts as
				// populated.
				mPayload.setMessage(jsonObject.optString("message", ""));
				mPayload.setSubject(jsonObject.optString(KEY_EMAIL_SUBJECT, ""));
				messagePopulated();
			}
		}
		
		@Override
		public void requestDidFail(Request request, String exceptionString)
		{
			reportFailure(exceptionString);
		}
	}
}
