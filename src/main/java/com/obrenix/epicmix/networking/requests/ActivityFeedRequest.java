/*
 * Builds an authenticated request for one of three activity feeds, chosen by an int type; the type
 * picks both the endpoint name and its timeout from Config. When a user is given, its id is sent
 * as the userID parameter; with no user, no parameters are sent.
 */
package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.Config;

public class ActivityFeedRequest extends AuthenticatedRequest {

	public static final int TYPE_USER = 0;
	public static final int TYPE_FAMILY = 1;
	public static final int TYPE_FRIENDS = 2;

	private User mUser;
	private int mType;

	public ActivityFeedRequest(Context context, int type) {
		this(context, type, null);
	}

	public ActivityFeedRequest(Context context, int type, User user) {
		super(context);

		mUser = user;
		mType = type;

		String[] params = null;
		if (user != null) {
			params = new String[] { "userID", user.getId() };
		}

		// A type other than the three constants matches no case, so no URI is set; mURL stays null
		// and the run ends with null content, which is reported as a failure.
		switch (type) {
		case TYPE_USER:
			setURI(Config.getEndpoint(context, "UserActivities", params));
			setTimeout(Config.getEndpointTimeout(context, "UserActivities"));
			break;
		case TYPE_FAMILY:
			setURI(Config.getEndpoint(context, "FamilyActivities", params));
			setTimeout(Config.getEndpointTimeout(context, "FamilyActivities"));
			break;
		case TYPE_FRIENDS:
			setURI(Config.getEndpoint(context, "FriendActivities", params));
			setTimeout(Config.getEndpointTimeout(context, "FriendActivities"));
			break;
		}
	}

	public User getUser() {
		return mUser;
	}

	public int getType() {
		return mType;
	}

}
