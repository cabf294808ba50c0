package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import com.obrenix.epicmix.networking.Config;

/**
 * Weather Request
 */
public class WeatherRequest extends Request {

	/**
	 * Create a new Weather request
	 * @param context context
	 */
	public WeatherRequest(Context context) {
		super(context);
		// The URL and timeout both come from the "Weather" entry in Config, with no parameters.
		setURI(Config.getEndpoint(context, "Weather"));
		setTimeout(Config.getEndpointTimeout(context, "Weather"));
	}
}
