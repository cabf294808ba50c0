package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import com.obrenix.epicmix.networking.Config;

/**
 * Terrain request
 */
public class TerrainRequest extends Request {

	/**
	 * Create a new Terrain request
	 * @param context context
	 */
	public TerrainRequest(Context context) {
		super(context);
		// The URL and timeout both come from the "MountainTrails" entry in Config, with no
		// parameters.
		setURI(Config.getEndpoint(context, "MountainTrails"));
		setTimeout(Config.getEndpointTimeout(context, "MountainTrails"));
	}
}
