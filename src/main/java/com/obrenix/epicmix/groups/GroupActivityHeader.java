/*
 * Header view that shows a group's current-season stats in a 2 x 2 grid, or a call-to-action
 * message when there are none. init starts a group-stats request through GroupController and at
 * once draws whatever group data is stored locally. updateGroupStats is called again when the
 * owner's listener receives a group. mNetworkStatsPending, set by init and by the owning fragment
 * through setNetworkPending, decides whether missing stats should already hide the grid.
 */
package com.obrenix.epicmix.groups;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.data.Group;
import com.obrenix.epicmix.data.GroupStats;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.controllers.GroupController;
import com.obrenix.epicmix.networking.requests.listeners.GroupListener;
import com.obrenix.epicmix.widgets.StatsGrid;

public class GroupActivityHeader extends LinearLayout {
	private TextView mCtaText;
	private ImageView mDivider1;
	private TextView mStatsHeader;
	private StatsGrid mStatsGrid;
	private Context mCtx;

	private GroupListener mGroupListener;
	/**
	 * True while a network stats request may still deliver data; while it is true, a null local
	 * result leaves the current display alone.
	 */
	private boolean mNetworkStatsPending = false;
	
	private User mUser;
	
	public GroupActivityHeader(Context context, AttributeSet attrs, User user, GroupListener groupListener) {
		super(context, attrs);
		mCtx = context;
		mUser = user;

		mGroupListener = groupListener;
		
		LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the layout with this LinearLayout as the parent, so the lookups below find the
		// children inside it.
		inflater.inflate(R.layout.group_activity_header, this);
		
		mCtaText = (TextView) findViewById(R.id.cta_text);
		mDivider1 = (ImageView) findViewById(R.id.divider_1);
		mStatsHeader = (TextView) findViewById(R.id.stats_header);
		mStatsGrid = (StatsGrid) findViewById(R.id.stats_grid);
		// 2 x 2 grid of stats
		mStatsGrid.initialize(context, 2, 2);
	}
	
	public void init() {
		GroupController groupController = new GroupController(mCtx);
		groupController.addListener(mGroupListener);
		
		// Set before calling retrieveGroupStats and cleared only when that call returns null, in
		// which case the CTA wording comes from the previous throttled request.
		mNetworkStatsPending = true;
		String groupId = mUser.getGroupId();
		if(groupController.retrieveGroupStats(groupId) == null) {
			mNetworkStatsPending = false;
			setCtaText(groupController.didPreviousThrottleSucceed(groupId));
		}
	
		updateGroupStats(Group.getById(mCtx, mUser.getGroupId()));
		
		setFocusable(false);
		setEnabled(false);
		setBackgroundColor(getResources().getColor(R.color.White));
	}

	public void updateGroupStats(final Group group) {
		if(group != null)
		{
			AsyncTask<Void, Void, GroupStats> task = new AsyncTask<Void, Void, GroupStats>() {
	            protected GroupStats doInBackground(Void... params) {
					return GroupStats.getCurrentSeasonStats(mCtx, group);
	            }
	
	            protected void onPostExecute(GroupStats stats) {
	            	// Three outcomes: no stats at all hides the grid only if no network result is
	            	// still expected; stats without data show the no-season-stats text; otherwise
	            	// the grid is filled.
	            	if(stats == null)
	            	{
	            		if(!mNetworkStatsPending)
	            			setStatsGridVisibility(false);
	            	}
	            	else if(!stats.hasStats())
	            	{
	            		setCtaText(true);
	            		setStatsGridVisibility(false);
	            	}
	            	else
	            	{
	            		setStatsGridVisibility(true);
		        		// The header reads as the localized season label, a space, then the season
		        		// name.
		        		String headerText = mCtx.getString(R.string.stats_season) + " " + stats.getSeasonName();
		        		updateStatsGrid(headerText, stats.getVerticalFeet(), stats.getPins(), stats.getPhotos(), group.getNumberOfMembers());
	            	}
	            }
	        };
	        
	        task.execute();
		}
	}
	
	public void setCtaText(boolean networkSucceeded) {
		mCtaText.setText(networkSucceeded? R.string.cta_no_family_season_stats : R.string.cta_no_network);
	}
	
	private void updateStatsGrid(String header, int vert, int pins, int photos, int members) {
		mStatsHeader.setText(header);
		
		mStatsGrid.setCellText(0, 0, R.string.stats_vert, vert);
		mStatsGrid.setCellText(0, 1, R.string.stats_pins, pins);
		mStatsGrid.setCellText(1, 0, R.string.stats_photos, photos);
		mStatsGrid.setCellText(1, 1, R.string.stats_members, members);
	}
	
	private void setStatsGridVisibility(boolean visible) {
    	if(visible)
    	{
    		mStatsHeader.setVisibility(View.VISIBLE);
    		mStatsGrid.setVisibility(View.VISIBLE);
    		mCtaText.setVisibility(View.GONE);
    	}
    	else
    	{
    		// INVISIBLE rather than GONE keeps the grid's space in the layout while the CTA text
    		// is shown.
    		mStatsHeader.setVisibility(View.INVISIBLE);
    		mStatsGrid.setVisibility(View.INVISIBLE);
    		mCtaText.setVisibility(View.VISIBLE);
    	}
    	
    	mDivider1.setVisibility(View.VISIBLE);
	}
	
	public void setNetworkPending(boolean value) {
		mNetworkStatsPending = value;
	}
}
