/*
 * Base fragment that lets subclasses report data-request start and finish to the hosting activity,
 * which must implement DataRequestListener.
 */
package com.obrenix.epicmix.actionbar;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.obrenix.epicmix.networking.requests.listeners.DataRequestListener;

public class LoadDataFragment extends Fragment {

	private DataRequestListener mDataRequestListener;
	
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // A host that does not implement the listener fails at attach time, with a message naming
	    // the activity.
	    try {
	    	mDataRequestListener = (DataRequestListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement DataRequestListener");
	    }
	}

	protected void notifyDataRequestStarted() {
		mDataRequestListener.dataRequestStarted();
	}

	protected void notifyDataRequestFinished() {
		mDataRequestListener.dataRequestFinished();
	}
	
}
