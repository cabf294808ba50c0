/*
 * Shows the user's photo albums in a grid, with a CTA text in its place when there are none. Each
 * onResume rebuilds the adapter from the controller's albums, registers the activity as listener
 * and asks for a refresh. The listener callbacks replace the list, toggle the action bar's request
 * indicator and pick the CTA message, and dataRequestFinished shows the CTA only when the grid is
 * empty.
 */
package com.obrenix.epicmix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.ActionBar;
import com.obrenix.epicmix.adapters.AlbumGridAdapter;
import com.obrenix.epicmix.data.Album;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.controllers.AlbumsController;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;
import com.obrenix.epicmix.utils.OmnitureReporting;

import java.util.List;

public class MyPhotosActivity extends BaseActivity implements SimpleListListener<Album> {

	private AlbumGridAdapter mAdapter;
	private TextView mCtaView;
	private ActionBar mActionBar;
	private AlbumsController mAlbumsController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_photos);

		mCtaView = (TextView) findViewById(R.id.cta_text);

		mActionBar = (ActionBar) getSupportFragmentManager().findFragmentById(R.id.action_bar);
		mAlbumsController = new AlbumsController(this);
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
		User user = getEpicApplication().getCurrentUser();
		
		// The adapter is rebuilt on every resume and seeded with getAlbums(), so albums appear
		// before any refresh finishes.
		mAdapter = new AlbumGridAdapter(this, mAlbumsController.getAlbums());
		((GridView) findViewById(R.id.album_grid_view)).setAdapter(mAdapter);
		
		mAlbumsController.addListener(this);
		// The CTA is shown here only when no refresh was started and the grid is empty; its
		// message follows whether the previous throttled refresh succeeded.
		if (mAlbumsController.refreshAlbums(user) == null && mAdapter.getCount() == 0) {
			if (mAlbumsController.didPreviousThrottleSucceed(user)) {
				mCtaView.setText(R.string.cta_no_photos);
			} else {
				mCtaView.setText(R.string.cta_no_network);
			}
			
			mCtaView.setVisibility(View.VISIBLE);
		}
		
		OmnitureReporting omniture = new OmnitureReporting(this);
		omniture.trackPage(new String[] { "Photos" });
	}

	@Override
	public void listReceived(List<Album> data) {
		mAdapter.setAlbumsList(data);
	}

	@Override
	public void dataRequestStarted() {
		mActionBar.addDataRequest();
		// The no-photos text is the default while a request runs; dataRequestFailed switches it to
		// the no-network text.
		mCtaView.setText(R.string.cta_no_photos);
	}

	@Override
	public void dataRequestFailed() {
		mCtaView.setText(R.string.cta_no_network);
	}

	@Override
	public void dataRequestFinished() {
		mActionBar.removeDataRequest();
		// Example: a failed refresh with an empty grid leaves the no-network text set by
		// dataRequestFailed, and it becomes visible here.
		mCtaView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}
}
