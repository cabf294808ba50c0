/*
 * Builds an authenticated request for a group's season stats, passing the given id as the groupID
 * endpoint parameter with the GroupSeasonStats timeout; getId returns that same id.
 */
package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import com.obrenix.epicmix.networking.Config;

public class GroupRequest extends AuthenticatedRequest {

	private String groupID;

	public GroupRequest(Context context, String groupId) {
		super(context);

		this.groupID = groupId;
		setURI(Config.getEndpoint(context, "GroupSeasonStats", new String[] { "groupID", this.groupID } ));
		setTimeout(Config.getEndpointTimeout(context, "GroupSeasonStats"));
	}

	public String getId() {
		return groupID;
	}
}
