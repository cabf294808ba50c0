package com.obrenix.epicmix.networking.requests;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Simple Post request with post data
 */
public class SimplePostRequest extends AuthenticatedRequest {
	/**
	 * This list is never cleared, so every call adds to what is already here.
	 */
	private ArrayList<NameValuePair> mData = new ArrayList<NameValuePair>();

	/**
	 * Create a new Post request
	 * @param context context
	 * @param url url to post to
	 */
	public SimplePostRequest(Context context, String url) {
		super(context, url);
	}

	/**
	 * Post request without URL set
	 * @param context context
	 */
	public SimplePostRequest(Context context) {
		super(context);
	}

	/**
	 * POST method
	 */
	@Override
	protected int getMethod() {
		return METHOD_POST;
	}

	@Override
	public List<NameValuePair> getPostData() {
		// Returns the live list rather than a copy, so changes made through it are sent.
		return mData;
	}

	/**
	 * Add several data elements to send in request
	 * @param data to send
	 */
	public void setPostData(List<NameValuePair> data) {
		// Appends to the existing data instead of replacing it. Calling this twice sends both
		// sets.
		mData.addAll(data);
	}

	/**
	 * Add a single data element to send in request
	 * @param pair to send
	 */
	public void addPostDataItem(NameValuePair pair) {
		mData.add(pair);
	}
}
