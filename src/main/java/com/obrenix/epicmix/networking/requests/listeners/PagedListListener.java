package com.obrenix.epicmix.networking.requests.listeners;

import com.obrenix.epicmix.networking.Page;

import java.util.List;

/**
 * Callback for a listener with paged lists
 * @param <T> List Type
 */
public interface PagedListListener<T> extends DataRequestListener {
	/**
	 * List received to listeners
	 * @param list of type T
	 * @param page of results list was received in
	 */
	void listReceived(List<T> list, Page page);
}
