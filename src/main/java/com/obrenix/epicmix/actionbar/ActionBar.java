/*
 * Header fragment that shows a progress spinner while network or image-download work is pending.
 * It links the logo back to the main menu for logged-in users on other screens, and it offers a
 * camera button when the device has a camera. Start and end broadcasts, received only between
 * onResume and onPause, feed a pending-request counter, and the spinner stays visible until that
 * counter falls back to zero.
 */
package com.obrenix.epicmix.actionbar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.activities.BaseActivity;
import com.obrenix.epicmix.activities.MainMenuActivity;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.utils.AndroidUtils;

public class ActionBar extends Fragment {

	private int mPendingDataRequests = 0;
	private ProgressBar mProgressSpinner;
	private ImageButton mCameraButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View theView = inflater.inflate(R.layout.action_bar, container, false);
		
		final Activity activity = getActivity();
		// The host activity must be a BaseActivity or this cast throws; the logo gets no click
		// handler for guests or when the host is already the main menu.
		if (((BaseActivity) activity).getEpicApplication().isLoggedIn()) {
			
			if (!(activity instanceof MainMenuActivity)) {
				ImageButton theLogo = (ImageButton) theView.findViewById(R.id.app_logo);
				theLogo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent theIntent = new Intent(activity, MainMenuActivity.class);
						// CLEAR_TOP brings back an existing main menu instance and removes the
						// activities above it, instead of stacking another copy.
						theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ActionBar.this.startActivity(theIntent);
					}
				});
			}
		}

		mProgressSpinner = (ProgressBar) theView.findViewById(R.id.progress_spinner);
		
		mCameraButton = (ImageButton) theView.findViewById(R.id.camera_button);
		// Without a camera, the button is removed from the layout and both separators are hidden
		// but keep their space.
		if (!AndroidUtils.isCameraAvailable(getActivity())) {
			mCameraButton.setVisibility(View.GONE);
			
			View separator = theView.findViewById(R.id.separator1);
			separator.setVisibility(View.INVISIBLE);
			
			separator = theView.findViewById(R.id.separator2);
			separator.setVisibility(View.INVISIBLE);
		}
		else {
			mCameraButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivity(intent);
				}
			});
		}
		
		return theView;

	}

	@Override
	public void onResume() {

		super.onResume();

		Context context = getActivity();
		// Each receiver is registered under two filters; the single unregisterReceiver call per
		// receiver in onPause removes both registrations.
		context.registerReceiver(networkRequestStartReceiver, new IntentFilter(Config.BROADCAST_NETWORK_ACTIVITY_START));
		context.registerReceiver(networkRequestStartReceiver, new IntentFilter("com.raptureinvenice.webimageview.download.start"));
		context.registerReceiver(networkRequestEndReceiver, new IntentFilter(Config.BROADCAST_NETWORK_ACTIVITY_END));
		context.registerReceiver(networkRequestEndReceiver, new IntentFilter("com.raptureinvenice.webimageview.download.end"));
	}

	@Override
	public void onPause() {

		super.onPause();

		Context context = getActivity();
		context.unregisterReceiver(networkRequestStartReceiver);
		context.unregisterReceiver(networkRequestEndReceiver);
	}

	private BroadcastReceiver networkRequestStartReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			addDataRequest();
		}
	};

	private BroadcastReceiver networkRequestEndReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			removeDataRequest();
		}
	};

	public void addDataRequest() {
		++mPendingDataRequests;
		mProgressSpinner.setVisibility(View.VISIBLE);
	}

	/**
	 * Example: two starts and one end leave the count at 1 and the spinner visible, and the second
	 * end hides it. An end with no matching start would take the count to -1, so it is reset to 0
	 * and later starts count from zero.
	 */
	public void removeDataRequest() {
		--mPendingDataRequests;
		if (mPendingDataRequests < 1) {
			mProgressSpinner.setVisibility(View.GONE);
			mPendingDataRequests = 0;
		}
	}
}
