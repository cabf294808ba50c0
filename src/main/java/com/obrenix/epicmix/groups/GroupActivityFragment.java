/*
 * Shows the current user's family activity feed in a list, with a GroupActivityHeader of group
 * season stats as the list's first row. onCreateView asks ActivityFeedController for a refresh and
 * then loads the stored feed in the background. Each time the controller reports a finished
 * request, the stored feed is loaded again. A pending-load counter, shared by the background task
 * and the controller callbacks, decides when an empty feed should show the call-to-action text.
 * Progress of both the feed and the header is passed on through notifyDataRequestStarted and
 * notifyDataRequestFinished.
 */
package com.obrenix.epicmix.groups;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.LoadDataFragment;
import com.obrenix.epicmix.activities.MyGroupsActivity;
import com.obrenix.epicmix.adapters.FeedAdapter;
import com.obrenix.epicmix.data.AssociatedFeedItem;
import com.obrenix.epicmix.data.Group;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.controllers.ActivityFeedController;
import com.obrenix.epicmix.networking.requests.ActivityFeedRequest;
import com.obrenix.epicmix.networking.requests.listeners.ActivityFeedListener;
import com.obrenix.epicmix.networking.requests.listeners.GroupListener;

import java.util.List;

public class GroupActivityFragment extends LoadDataFragment implements ActivityFeedListener {
	private User mUser;
	private ActivityFeedController mActivityController;
	private FeedAdapter mFeedAdapter;
	
	/**
	 * Counts loads still running: background tasks and controller requests each add one when they
	 * start and remove one when they finish. Example: refresh request started (1), loadFeed
	 * started (2), local load returns empty (1), so the CTA stays hidden until the network result
	 * arrives.
	 */
	private int mPendingLoads = 0;
	
	private ListView mFeedList;
	private GroupActivityHeader mActivityHeader;
	
	private TextView mCtaText;
	private ImageView mCtaDivider;

	/**
	 * Stored so that a prefix set before onCreateView is still applied to the adapter created
	 * there.
	 */
	private String mOmniturePrefix = "";	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		mUser = ((EpicApplication)getActivity().getApplication()).getCurrentUser();
		View v = inflater.inflate(R.layout.group_activity_fragment, container, false);
		
		mCtaText = (TextView) v.findViewById(R.id.cta_text);
		mCtaDivider = (ImageView) v.findViewById(R.id.cta_divider);

		mFeedList = (ListView) v.findViewById(R.id.feed_list);
		
		mFeedAdapter = new FeedAdapter(context, 0, null);
		mFeedAdapter.setOmniturePrefix(mOmniturePrefix);
		
    	// mGroupHeaderListener is a field initializer, so it is already set when the header is
    	// built here; the header reports its group-stats requests back through it.
    	mActivityHeader = new GroupActivityHeader(context, null, mUser, mGroupHeaderListener);
    	mActivityHeader.init();
    	
    	mFeedList.addHeaderView(mActivityHeader);
    	mFeedList.setAdapter(mFeedAdapter);
    	
		mActivityController = new ActivityFeedController(context);
        mActivityController.addListener(this);
        
        // When refreshActivityFeed returns null, the CTA wording is chosen from whether the
        // previous throttled request succeeded, instead of being set by dataRequestStarted or
        // dataRequestFailed.
        if(mActivityController.refreshActivityFeed(ActivityFeedRequest.TYPE_FAMILY, mUser) == null)
        	setCtaText(mActivityController.didPreviousThrottleSucceed(ActivityFeedRequest.TYPE_FAMILY, mUser));
        
		loadFeed();
        
		return v;
	}
	
	private void setCtaText(boolean networkSucceeded) {
		mCtaText.setText(networkSucceeded? R.string.cta_no_family_activity : R.string.cta_no_network);
	}
	
	private void updateView(List<AssociatedFeedItem> feedItems) {
		// An empty result only reveals the CTA once no other load is pending, so an empty local
		// cache does not show the message while a network refresh is still running.
		if(feedItems == null || feedItems.isEmpty()) {
			if(mPendingLoads == 0)
			{
				mCtaText.setVisibility(View.VISIBLE);
				mCtaDivider.setVisibility(View.VISIBLE);
			}
		}
		else
		{	
			mCtaText.setVisibility(View.GONE);
			mCtaDivider.setVisibility(View.GONE);
			mFeedAdapter.setAssociatedFeedItems(feedItems);
		}

		// getActivity is null once the fragment is detached, which can happen before the
		// background task finishes.
		MyGroupsActivity activity = (MyGroupsActivity)getActivity();
		if(activity != null)
			activity.updateLastActivity();
	}

	private void loadFeed() {
		AsyncTask<Void, Void, List<AssociatedFeedItem>> task = new AsyncTask<Void, Void, List<AssociatedFeedItem>>() {
			@Override
            protected void onPreExecute() {
				notifyDataRequestStarted();
                mPendingLoads++;
            }

            @Override
            protected List<AssociatedFeedItem> doInBackground(Void... params) {
            	return mActivityController.getActivityFeed(ActivityFeedRequest.TYPE_FAMILY, mUser);
            }

            @Override
            protected void onPostExecute(List<AssociatedFeedItem> feedItems) {
            	notifyDataRequestFinished();
                mPendingLoads--;
                updateView(feedItems);
            }
        };
        task.execute();
	}
	
	//Implement ActivityFeedListener
	  public void listReceived(int type) {
	  }

	  public void dataRequestStarted() {
		  mPendingLoads++;
		  notifyDataRequestStarted();
		  setCtaText(true);
	  }

	  public void dataRequestFailed() {
		  setCtaText(false);
	  }
	  
	  /**
	   * Each finished controller request starts a fresh load of the stored feed, which is how new
	   * network data reaches the list.
	   */
	  public void dataRequestFinished() {
		  mPendingLoads--;
		  notifyDataRequestFinished();
		  
		  loadFeed();
	  }
	  
	  private GroupListener mGroupHeaderListener = new GroupListener() {
		  public void dataRequestStarted() {
			  	notifyDataRequestStarted();
			  	
			  	mActivityHeader.setNetworkPending(true);
			  	mActivityHeader.setCtaText(true);
			}

			public void dataRequestFailed() {
				mActivityHeader.setCtaText(false);
			}

			public void dataRequestFinished() {
				notifyDataRequestFinished();
				mActivityHeader.setNetworkPending(false);
			}
			
			public void groupReceived(Group group) {
				mActivityHeader.updateGroupStats(group);
			}
	  };
	  
	  public void setOmniturePrefix(String prefix) {
		  mOmniturePrefix = prefix;
		  if(mFeedAdapter != null)
			  mFeedAdapter.setOmniturePrefix(mOmniturePrefix);
	  }
}
