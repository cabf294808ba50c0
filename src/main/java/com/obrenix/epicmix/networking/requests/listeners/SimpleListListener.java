package com.obrenix.epicmix.networking.requests.listeners;

import java.util.List;

/**
 * SimpleListListener to listen for callbacks of a list
 * @param <T> object type list contains
 */
public interface SimpleListListener<T> extends DataRequestListener {
	/**
	 * List received to listeners
	 * @param list of type T
	 */
	void listReceived(List<T> list);
}
