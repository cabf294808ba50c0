package com.obrenix.epicmix.networking.requests.listeners;

/**
 * WebContentListener to listen for web content callbacks
 */
public interface WebContentListener {
	/**
	 * Content has been received successfully
	 * @param content received
	 */
	void contentReceived(String content);
	/**
	 * Content was unable to be received
	 */
	void failureToReceiveContent();
}
