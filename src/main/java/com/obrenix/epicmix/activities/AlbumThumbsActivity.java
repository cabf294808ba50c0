/*
 * Shows one album's photos in a grid. The album id comes from the launching intent, and the album
 * is resolved again on every resume. Cached photos are shown at once, then a refresh is requested
 * whose result redraws the grid. Request start and finish callbacks drive the action bar spinner.
 */
package com.obrenix.epicmix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.GridView;
import android.widget.TextView;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.ActionBar;
import com.obrenix.epicmix.adapters.PhotoGridAdapter;
import com.obrenix.epicmix.data.Album;
import com.obrenix.epicmix.data.Photo;
import com.obrenix.epicmix.networking.Page;
import com.obrenix.epicmix.networking.controllers.AlbumsController;
import com.obrenix.epicmix.networking.controllers.PhotosController;
import com.obrenix.epicmix.networking.requests.listeners.PagedListListener;

import java.util.List;

public class AlbumThumbsActivity extends BaseActivity implements PagedListListener<Photo> {

	public final static String ALBUM_ID = "album_id";
	
	private ActionBar mActionBar;
	private Album mAlbum;
	private int mTimeTagId;
	private int mAlbumId;
	private PhotosController mPhotoController;
	private PhotoGridAdapter mPhotoGridAdapter;
	private AlbumsController mAlbumsController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_thumbs);

		mActionBar = (ActionBar) getSupportFragmentManager().findFragmentById(R.id.action_bar);
		
		Intent theIntent = getIntent();
		// A missing extra yields album id 0.
		mAlbumId = theIntent.getIntExtra(ALBUM_ID, 0);
		
		mAlbumsController = new AlbumsController(this);
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
        mAlbum = mAlbumsController.getAlbum(mAlbumId);
        if (mAlbum == null) {
        	// Try to recover the album through the current user and time tag
        	Log.e(this.toString(), "NULL ALBUM");
    		EpicApplication theApplication = (EpicApplication) getApplication();
        	// This fallback matches on the current user and mTimeTagId, which is only assigned
        	// after an album has loaded, so before that it holds its default 0.
        	mAlbum = mAlbumsController.getAlbum(theApplication.getCurrentUser(), mTimeTagId);
        }
        
        //If you are here and this is still null, we will need to just leave.
        if (mAlbum == null) {
        	// With no album the screen closes, and none of the setup below runs.
        	finish();
        }
        else {

		mTimeTagId = mAlbum.getTimeTagId();

		TextView theTextView = (TextView) findViewById(R.id.album_name);
		theTextView.setText(mAlbum.getDate());

		theTextView = (TextView) findViewById(R.id.album_count);
		// A count of exactly 1 picks the singular string; any other count, e.g. 5, uses the plural
		// form with 5 filled in.
		theTextView.setText(getResources().getString(1 == mAlbum.getCount() ? R.string.albums_photo_count_singular : R.string.albums_photo_count, mAlbum.getCount()));

		mPhotoController = new PhotosController(this);
		
		// The adapter starts with no list; updatePhotos then supplies whatever list the controller
		// returns now, before the refresh completes.
		mPhotoGridAdapter = new PhotoGridAdapter(this, null);
		GridView theGridView = (GridView) findViewById(R.id.thumbs_grid_view);
		theGridView.setAdapter(mPhotoGridAdapter);

		updatePhotos();
		
		// The listener is attached before the refresh starts, so its callbacks reach this
		// activity.
		mPhotoController.addListener(this);
		mPhotoController.refreshPhotos(mAlbum);
				
		}
	}
	
	private void updatePhotos() {
		
		List<Photo> theList = mPhotoController.getPhotos(this, mAlbum);
		mPhotoGridAdapter.setPhotosList(theList);
		
	}

	@Override
	public void listReceived(List<Photo> aList, Page aPage) {
		updatePhotos();
	}

	@Override
	public void dataRequestStarted() {
		mActionBar.addDataRequest();
	}

	@Override
	public void dataRequestFailed() {
		
	}

	@Override
	public void dataRequestFinished() {
		mActionBar.removeDataRequest();
	}	
}
