/*
 * Builds an authenticated request for a group's members, passing the given id as the groupID
 * endpoint parameter with the GroupMembers timeout; getId returns that same id.
 */
package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import com.obrenix.epicmix.networking.Config;

public class GroupMembersRequest extends AuthenticatedRequest {

	private String mGroupId;

	public GroupMembersRequest(Context context, String groupId) {
		super(context);

		mGroupId = groupId;
		setURI(Config.getEndpoint(context, "GroupMembers", new String[] { "groupID", groupId }));
		setTimeout(Config.getEndpointTimeout(context, "GroupMembers"));
	}

	public String getId() {
		return mGroupId;
	}
}
