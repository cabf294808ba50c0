/*
 * Shows the members linked to the current user in a grid and opens a member's profile when a cell
 * is tapped. onCreateView builds the grid and its adapter, then loads the members once in the
 * background with User.getByUser. The click listener reads the tapped User back from the adapter
 * and passes its id and the stored Omniture prefix to UserProfileActivity.
 */
package com.obrenix.epicmix.groups;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.LoadDataFragment;
import com.obrenix.epicmix.activities.UserProfileActivity;
import com.obrenix.epicmix.adapters.UserGridAdapter;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.utils.OmnitureReporting;

import java.util.List;

public class GroupMembersFragment extends LoadDataFragment {
	private User mUser;
	private UserGridAdapter mAdapter;
	private GridView mUserGrid;
	private Context mCtx;
	
	private String mOmniturePrefix = "";	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field for use by the background task.
		mCtx = getActivity();
		
		View v = inflater.inflate(R.layout.group_members_fragment, container, false);

		mUser = ((EpicApplication)getActivity().getApplication()).getCurrentUser();
		
	    mUserGrid = (GridView) v.findViewById(R.id.user_grid);
	    mUserGrid.setOnItemClickListener(gridClickListener);
	    mAdapter = new UserGridAdapter(getActivity(), 0);
	    mUserGrid.setAdapter(mAdapter);

		updateGroupMembers();
		
		return v;
	}
	
	/**
	 * Public so the members can be reloaded later; it needs mAdapter and mUser, so it must not run
	 * before onCreateView.
	 */
	public void updateGroupMembers() {
	
		AsyncTask<Void, Void, List<User>> task = new AsyncTask<Void, Void, List<User>>() {
            protected List<User> doInBackground(Void... params) {
            	return User.getByUser(mCtx, mUser);
            }

            protected void onPostExecute(List<User> groupMembers) {
            	mAdapter.setUsers(groupMembers);
            }
        };
        
        task.execute();
	}

	private AdapterView.OnItemClickListener gridClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The grid has no header views, so the click position indexes the adapter directly.
			User item = (User) mAdapter.getItem(position);

			Intent intent = new Intent(getActivity(), UserProfileActivity.class);
			intent.putExtra(UserProfileActivity.INTENT_KEY_USER_ID, item.getId());
			intent.putExtra(OmnitureReporting.EXTRA_PREFIX, mOmniturePrefix);
			startActivity(intent);
		}
	};
	
	/**
	 * Only stored; it is read at click time, so a new prefix applies to the next profile opened.
	 */
	public void setOmniturePrefix(String prefix) { 
		mOmniturePrefix = prefix;
	}
}
