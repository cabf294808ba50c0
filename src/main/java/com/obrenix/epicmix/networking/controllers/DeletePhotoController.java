/*
 * Starts a request to delete one profile photo for a user and, when the server answers, replaces
 * that user's stored albums with the album list in the response. It then hands the saved list to
 * every registered DeletePhotoListener. The controller is its own RequestListener: deletePhoto
 * passes this to startRemote, and requestDidSucceed or requestDidFail later notifies the listener
 * set. After either outcome the set is cleared, so listeners must be added again before the next
 * deletion. Response text that cannot be parsed is replaced with an empty JSONObject rather than
 * reported as a failure.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;
import android.util.Log;

import com.obrenix.epicmix.data.Album;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.requests.DeletePhotoRequest;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.DeletePhotoListener;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class DeletePhotoController implements RequestListener
{
	private static final String TAG = DeletePhotoController.class.getSimpleName();
	
	private Context mContext;
	
	/**
	 * A HashSet, so adding the same listener twice registers it once, and notification order is
	 * unspecified.
	 */
	protected Set<DeletePhotoListener> mListeners;
	
	public DeletePhotoController(Context context)
	{
		mContext = context;
		mListeners = new HashSet<DeletePhotoListener>();
	}
	
	public void addListener(DeletePhotoListener l)
	{
		mListeners.add(l);
	}
	
	public void removeAllListeners()
	{
		mListeners.clear();
	}
	
	public DeletePhotoRequest deletePhoto(User user, int profileAssetId)
	{
		DeletePhotoRequest request = new DeletePhotoRequest(mContext, user, profileAssetId);
		// Passing this sends the outcome back to requestDidSucceed or requestDidFail below; the
		// request is returned so the caller keeps a handle on it.
		request.startRemote(this);
		return request;
	}
	
	//Request Listener
	public void requestDidStart()
	{
		
	}
	
	public void requestDidSucceed(Request r, String text)
	{
		Log.d(toString(), "request did succeed");
		
		// The cast relies on this controller being attached only to DeletePhotoRequest instances,
		// as deletePhoto does.
		DeletePhotoRequest request = (DeletePhotoRequest) r;
		User user = request.getUser();
		
		JSONObject albumsJSON;
		try
		{
			albumsJSON = new JSONObject(text);
		}
		catch(Exception e)
		{
			Log.d(TAG, "Failed to create JSONObject from returned text. Assuming empty albums list.");
			// With an empty object, saveAlbums below still runs, so the user's old albums are
			// deleted even when the body was unreadable.
			albumsJSON = new JSONObject();
		}
		
		// Replace the user's stored albums with the ones returned by the server
		Album.deleteForUser(mContext, user);
		// The delete runs first so the stored albums end up matching only the server's returned
		// list, with no leftovers from before the deletion.
		List<Album> albums = Album.saveAlbums(mContext, user, albumsJSON);
		notifyListenersOfDeletePhotoSuccess(albums);
		// Cleared after notifying, so each registration covers a single deletion.
		removeAllListeners();
	}

	public void requestDidFail(Request request, String exceptionString)
	{
		Log.d(TAG, exceptionString);
		notifyListenersOfDeletePhotoFailure();
		removeAllListeners();	
	}

	public void requestDidFinish()
	{
		
	}
	
	//Listener Notifications
	private void notifyListenersOfDeletePhotoSuccess(List<Album> albums)
	{
		for (DeletePhotoListener l : mListeners)
		{
			l.deletePhotoSucceeded(albums);
		}
	}
	
	private void notifyListenersOfDeletePhotoFailure()
	{
		for (DeletePhotoListener l : mListeners)
		{
			l.deletePhotoFailed();
		}
	}

}
