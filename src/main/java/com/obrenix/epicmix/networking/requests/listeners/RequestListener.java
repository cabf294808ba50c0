package com.obrenix.epicmix.networking.requests.listeners;

import com.obrenix.epicmix.networking.requests.Request;

/**
 * Generic callback for a simple request listener
 */
public interface RequestListener {
	/**
	 * Request has started
	 */
	void requestDidStart();
	/**
	 * Request has finished
	 */
	void requestDidFinish();
	/**
	 * Request has succeeded with given content
	 * @param request that succeeded
	 * @param content of response
	 */
	void requestDidSucceed(Request request, String content);
	/**
	 * Request has failed with an error message
	 * @param request that failed
	 * @param error message
	 */
	void requestDidFail(Request request, String error);
}
