/*
 * Builds an authenticated request for the friends list from the Friends endpoint and its
 * configured timeout, with no endpoint parameters.
 */
package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import com.obrenix.epicmix.networking.Config;

public class FriendsRequest extends AuthenticatedRequest {

	public FriendsRequest(Context context) {
		super(context);

		setURI(Config.getEndpoint(context, "Friends"));
		setTimeout(Config.getEndpointTimeout(context, "Friends"));
	}
}
