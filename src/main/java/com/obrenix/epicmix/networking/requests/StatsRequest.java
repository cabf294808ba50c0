package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.Config;

/**
 * Stats request
 */
public class StatsRequest extends AuthenticatedRequest {
	private static final String PARAM_TIMETYPE = "timetype";

	private static final String TIMETYPE_DAY = "day";
	private static final String TIMETYPE_SEASON = "season";
	private static final String TIMETYPE_LIFETIME = "lifetime";

	/**
	 * Stats Type None
	 */
	public static final int TYPE_NONE = 0;
	/**
	 * Stats Type Day
	 */
	public static final int TYPE_DAY = 1;
	/**
	 * Stats Type Season
	 */
	public static final int TYPE_SEASON = 2;
	/**
	 * Stats Type Lifetime
	 */
	public static final int TYPE_LIFETIME = 3;

	private int mType = TYPE_NONE;
	private User mUser;

	/**
	 * Create a new Stats Request
	 * @param context context
	 * @param type stats type 
	 * @param user to request stats for
	 */
	public StatsRequest(Context context, int type, User user) {
		super(context);
		mType = type;
		mUser = user;

		// Params alternate name and value. Without a user this is {timetype, value}; with a user
		// it is {timetype, value, userID, id}.
		String[] params = null;
		if (mUser == null) {
			params = new String[2];

			params[0] = PARAM_TIMETYPE;
		} else {
			params = new String[4];

			params[0] = PARAM_TIMETYPE;
			params[2] = "userID";
			params[3] = user.getId();
		}

		// Any other type, including TYPE_NONE, requests day stats. mType still keeps the value
		// passed in, so getType can return TYPE_NONE.
		switch (type) {
			case TYPE_DAY:
				params[1] = TIMETYPE_DAY;
				break;
			case TYPE_SEASON:
				params[1] = TIMETYPE_SEASON;
				break;
			case TYPE_LIFETIME:
				params[1] = TIMETYPE_LIFETIME;
				break;
			default:
				params[1] = TIMETYPE_DAY;
				break;
		}
		
		setURI(Config.getEndpoint(context, "UserStats", params));
		setTimeout(Config.getEndpointTimeout(context, "UserStats"));
	}

	/**
	 * Get Type of Stats Request
	 * @return type
	 */
	public int getType() {
		return mType;
	}

	/**
	 * User this request was issued for.
	 * @return User
	 */
	public User getUser() {
		return mUser;
	}
}
