/*
 * Builds authenticated requests to the Photos endpoint in three ways: by resort day (user, time
 * tag and resort ids, no paging), by album with optional paging, or by user with a page. Each
 * constructor stores only its own source object, so the other two getters return null.
 */
package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import com.obrenix.epicmix.data.Album;
import com.obrenix.epicmix.data.ResortDayStat;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Page;

public class PhotosRequest extends PagedRequest {

	private static final String PARAM_RESORT_ID = "resortID";
	private static final String PARAM_TIME_TAG_ID = "timeTagId";

	private ResortDayStat mRDS;
	private Album mAlbum;
	private User mUser;

	public PhotosRequest(Context context, ResortDayStat rds) {
		super(context, null); // doesn't need a Page Object if using RDS to grab
								// images for a resort and a day

		mRDS = rds;
		// rds must have a non-null user and resort; the numeric ids are sent as decimal text.
		String[] params = new String[] { "userID", rds.getUser().getId(), PARAM_TIME_TAG_ID, Integer.toString(rds.getTimeTagId()), PARAM_RESORT_ID, Integer.toString(rds.getResort().getId()) };
		setURI(Config.getEndpoint(context, "Photos", params));
		setTimeout(Config.getEndpointTimeout(context, "Photos"));
	}

	public PhotosRequest(Context context, Album album, Page page) {
		super(context, page);

		mAlbum = album;

		int paramOffset = 0;
		// An album adds two key/value pairs, which take four slots after any paging slots.
		int paramExtras = album == null ? 0 : 4;

		String[] params = null;
		if (page != null) {
			// With both page and album the array has 12 slots: 0 to 7 hold the paging pairs and 8
			// to 11 the album pairs; with a page only it has 8.
			params = new String[PARAM_ARRAY_SIZE + paramExtras];
			params = getPagedParameters(params);

			paramOffset += PARAM_ARRAY_SIZE;
		}

		if (album != null) {
			// params is still null when no page was given
			if (params == null) {
				params = new String[paramExtras];
			}

			params[paramOffset + 0] = "userID";
			params[paramOffset + 1] = album.getUser().getId();
			params[paramOffset + 2] = PARAM_TIME_TAG_ID;
			params[paramOffset + 3] = Integer.toString(album.getTimeTagId());
		}

		setURI(Config.getEndpoint(context, "Photos", params));
		setTimeout(Config.getEndpointTimeout(context, "Photos"));
	}

	public PhotosRequest(Context context, User user, Page page) {
		super(context, page);

		mUser = user;

		// The page is stored but not added to the parameters, so only userID is sent.
		String[] params = new String[] { "userID", user.getId() };
		setURI(Config.getEndpoint(context, "Photos", params));
		setTimeout(Config.getEndpointTimeout(context, "Photos"));
	}

	public ResortDayStat getResortDayStat() {
		return mRDS;
	}

	public Album getAlbum() {
		return mAlbum;
	}

	public User getUser() {
		return mUser;
	}
}
