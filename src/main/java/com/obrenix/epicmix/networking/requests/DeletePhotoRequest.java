/*
 * Builds a SimplePostRequest to the PhotoDelete endpoint, sending the asset id as decimal text in
 * the profileAssetId endpoint parameter; the given user is only stored for getUser.
 */
package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.Config;

public class DeletePhotoRequest extends SimplePostRequest {

	private User mUser;

	public DeletePhotoRequest(Context context, User user, int assetID) {
		super(context);

		mUser = user;
		setURI(Config.getEndpoint(context, "PhotoDelete", new String[] { "profileAssetId", String.valueOf(assetID) } ));
		setTimeout(Config.getEndpointTimeout(context, "PhotoDelete"));
	}

	public User getUser() {
		return mUser;
	}
}
