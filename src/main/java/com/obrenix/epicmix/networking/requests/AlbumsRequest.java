/*
 * Builds an authenticated request for photo albums from the PhotoAlbums endpoint and its timeout;
 * a null user sends no userID parameter, and the user is kept for getUser.
 */
package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.Config;

public class AlbumsRequest extends AuthenticatedRequest {

	private User mUser;

	public AlbumsRequest(Context context, User user) {
		super(context);

		mUser = user;
		setURI(Config.getEndpoint(context, "PhotoAlbums", user == null ? null : new String[] { "userID", user.getId() }));
		setTimeout(Config.getEndpointTimeout(context, "PhotoAlbums"));
	}

	public User getUser() {
		return mUser;
	}
}
