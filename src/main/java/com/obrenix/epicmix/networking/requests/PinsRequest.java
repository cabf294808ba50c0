/*
 * Builds an unauthenticated request for the AllPins endpoint, passing deviceType=android as its
 * one parameter, with the endpoint's configured timeout.
 */
package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import com.obrenix.epicmix.networking.Config;

public class PinsRequest extends Request {

	public PinsRequest(Context context) {
		super(context);

		setURI(Config.getEndpoint(context, "AllPins", new String[] { "deviceType", "android" }));
		setTimeout(Config.getEndpointTimeout(context, "AllPins"));
	}
}
