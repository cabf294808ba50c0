/*
 * Lists the pins awarded to the current user's group, with a call-to-action message when there are
 * none. onCreateView first shows the locally stored pins, then asks GroupPinsController to
 * retrieve pins. Each list the controller delivers triggers another local reload, so the list
 * always comes from storage rather than from the callback. isFirstView and initializeView let the
 * owner switch on image downloading once the fragment is shown.
 */
package com.obrenix.epicmix.groups;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.LoadDataFragment;
import com.obrenix.epicmix.adapters.PinAdapter;
import com.obrenix.epicmix.data.Group;
import com.obrenix.epicmix.data.GroupPin;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.controllers.GroupPinsController;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;

import java.util.List;

public class GroupPinsFragment extends LoadDataFragment {
	private PinAdapter mPinAdapter;
	private ListView mPinListView;
	private User mUser;
	private TextView mCtaText;
	private GroupPinsListener mGroupPinsListener;
    private String mOmniturePrefix = "";	

	private boolean isFirstView = true;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		View v = inflater.inflate(R.layout.group_pins_fragment, container, false);

		mUser = ((EpicApplication)getActivity().getApplication()).getCurrentUser();

		mPinListView = (ListView) v.findViewById(R.id.pin_grid);
		mPinAdapter = new PinAdapter(context, R.layout.pin_grid_item, true, false);
		mPinAdapter.setOmniturePrefix(mOmniturePrefix);
		
		mPinListView.setAdapter(mPinAdapter);

		mCtaText = (TextView) v.findViewById(R.id.cta_text);
		// Shows stored pins before the network request so the list is not blank while it runs.
		updatePins();
		
		mGroupPinsListener = new GroupPinsListener();
		GroupPinsController pinController = new GroupPinsController(context);
		pinController.addListener(mGroupPinsListener);

		String groupId = mUser.getGroupId();
		// When retrievePins returns null, the CTA wording comes from whether the previous
		// throttled request succeeded.
		if(pinController.retrievePins(groupId) == null)
			setCtaText(pinController.didPreviousThrottleSucceed(groupId));
		
		// Reset on every view creation because a new adapter is built above, so the owner must
		// call initializeView again.
		isFirstView = true;
		return v;
	}

	private void updatePins() {
		final Context context = getActivity();

		// getActivity is null after detachment, and a listener callback can still call this then;
		// the load is skipped in that case.
		if(context != null)
		{
			AsyncTask<String, Void, List<GroupPin>> task = new AsyncTask<String, Void, List<GroupPin>>() {
	            protected List<GroupPin> doInBackground(String... args) {
	            	String groupId = args[0];
	            	return GroupPin.getByGroup(context, Group.getById(context, groupId), GroupPin.LIMIT_NONE);
	            }
	
	            protected void onPostExecute(List<GroupPin> result) {
	            	if(result == null || result.isEmpty())
						mCtaText.setVisibility(View.VISIBLE);
					else
						mCtaText.setVisibility(View.GONE);
	            	
	            	mPinAdapter.setAwardedPins(result);
	            	mPinAdapter.notifyDataSetChanged();
	            }
	        };
	        
			// The group id is read on the UI thread and passed in as args[0].
			task.execute(mUser.getGroupId());
		}
	}
	
	private void setCtaText(boolean networkSucceeded) {
		mCtaText.setText(networkSucceeded? R.string.cta_no_family_pins : R.string.cta_no_network);
	}
	
	public void setOmniturePrefix(String prefix) {
        mOmniturePrefix = prefix;
        if(mPinAdapter != null)
        	mPinAdapter.setOmniturePrefix(mOmniturePrefix);
	}

    public String getOmniturePrefix() {
    	return mOmniturePrefix;
    }
    
    public boolean isFirstView() {
    	return isFirstView;
    }
    
    public void initializeView() {
		// Uses mPinAdapter, so this must follow onCreateView.
		mPinAdapter.toggleDownloadImages(true);
		isFirstView = false;
    }
    
    private class GroupPinsListener implements SimpleListListener<GroupPin> {
		  /**
		   * The delivered list is ignored; updatePins reloads the pins from local storage.
		   */
		  public void listReceived(List<GroupPin> pins) {
			  updatePins();
		  }

		  public void dataRequestStarted() {
			  notifyDataRequestStarted();
			  setCtaText(true);
		  }

		  public void dataRequestFailed() {
			  setCtaText(false);
		  }
		  
		  public void dataRequestFinished() {
			  notifyDataRequestFinished();
		  }
	}
}
