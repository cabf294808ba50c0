package com.obrenix.epicmix.networking.requests.listeners;

/**
 * Generic DataRequestListener
 */
public interface DataRequestListener {
	/**
	 * The Request has started
	 */
	void dataRequestStarted();
	/**
	 * The Request has finished
	 */
	void dataRequestFinished();
	/**
	 * The Request has failed
	 */
	void dataRequestFailed();
}
