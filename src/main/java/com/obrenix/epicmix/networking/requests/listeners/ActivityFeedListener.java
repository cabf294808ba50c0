package com.obrenix.epicmix.networking.requests.listeners;

/**
 * ActivityFeedListener listen for notifications of Activity list
 */
public interface ActivityFeedListener extends DataRequestListener {
	/**
	 * The Activity List has been received.
	 * @param type of retrieved list
	 */
	void listReceived(int type);
}
