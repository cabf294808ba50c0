/*
 * Base class for the controllers: it keeps the application context and parses response strings
 * into JSON for requestDidSucceed.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;

import com.obrenix.epicmix.networking.requests.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseController {

	// Members
	private Context mContext;

	public BaseController(Context context) {
		// Only the application context is kept, whatever context is passed in.
		mContext = context.getApplicationContext();
	}

	protected Context getContext() {
		return mContext;
	}

	protected JSONObject getJSONObject(String jsonString) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Null on invalid JSON, which the string overload passes on as a null response.
		return jsonObject;
	}

	public void requestDidSucceed(Request r, JSONObject response) {

	};
	public void requestDidSucceed(Request r, String responseString) {
		requestDidSucceed(r, getJSONObject(responseString));
	};

}
