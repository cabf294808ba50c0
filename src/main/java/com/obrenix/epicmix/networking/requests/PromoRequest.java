/*
 * Builds an authenticated request for the Promotions endpoint with no parameters, so the session
 * cookie is added and a 400 leads to one re-login.
 */
package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import com.obrenix.epicmix.networking.Config;

public class PromoRequest extends AuthenticatedRequest {

	public PromoRequest(Context context) {
		super(context);

		setURI(Config.getEndpoint(context, "Promotions"));
		setTimeout(Config.getEndpointTimeout(context, "Promotions"));
	}
}
