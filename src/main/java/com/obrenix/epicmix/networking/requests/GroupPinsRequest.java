/*
 * Builds an authenticated request for a group's pins, passing the given id as the groupID endpoint
 * parameter with the GroupPins timeout; getId returns that same id.
 */
package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import com.obrenix.epicmix.networking.Config;

public class GroupPinsRequest extends AuthenticatedRequest {

	private String mGroupId;

	public GroupPinsRequest(Context context, String groupId) {
		super(context);

		mGroupId = groupId;
		setURI(Config.getEndpoint(context, "GroupPins", new String[] { "groupID", groupId }));
		setTimeout(Config.getEndpointTimeout(context, "GroupPins"));
	}

	public String getId() {
		return mGroupId;
	}
}
