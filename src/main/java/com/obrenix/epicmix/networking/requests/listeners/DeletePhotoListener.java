/*
 * Two outcomes: success hands back an album list, and failure carries no data.
 */
package com.obrenix.epicmix.networking.requests.listeners;

import com.obrenix.epicmix.data.Album;

import java.util.List;

/**
 * Callback for deletePhoto
 */
public interface DeletePhotoListener {
	void deletePhotoSucceeded(List<Album> albumList);
	void deletePhotoFailed();
}
