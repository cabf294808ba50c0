package com.obrenix.epicmix.networking.requests.listeners;

import com.obrenix.epicmix.data.Group;

/**
 * GroupListener to listen for callbacks of groups
 */
public interface GroupListener extends DataRequestListener {
	/**
	 * Group received
	 * @param group group associated with results
	 */
	void groupReceived(Group group);
}
