/*
 * Builds an unauthenticated request for the MountainLifts endpoint; it extends Request directly,
 * so no session cookie is sent and a 400 triggers no re-login.
 */
package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import com.obrenix.epicmix.networking.Config;

public class LiftsRequest extends Request {

	public LiftsRequest(Context context) {
		super(context);

		setURI(Config.getEndpoint(context, "MountainLifts"));
		setTimeout(Config.getEndpointTimeout(context, "MountainLifts"));
	}
}
