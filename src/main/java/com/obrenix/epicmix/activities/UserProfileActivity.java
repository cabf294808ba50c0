/*
 * Shows another user's profile: a header with avatar, name and last activity over three pages
 * (activity, pins, photos), switched by swiping or by radio buttons. The user id comes from the
 * launching Intent and is resolved once in onCreate; the same User object goes to the pager
 * adapter, which hands it to each fragment as it is created. An Omniture prefix, taken from the
 * Intent or set later through setOmniturePrefix, is kept here for page tracking and, joined into a
 * pins path, pushed down to the pins fragment through the adapter. The activities fragment can
 * refresh the header's last-activity line through updateUserSummary.
 */
package com.obrenix.epicmix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raptureinvenice.webimageview.image.WebImageView;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.ActionBar;
import com.obrenix.epicmix.data.FeedItem;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.requests.listeners.DataRequestListener;
import com.obrenix.epicmix.users.UserActivitiesFragment;
import com.obrenix.epicmix.users.UserPhotosFragment;
import com.obrenix.epicmix.users.UserPinsFragment;
import com.obrenix.epicmix.utils.DateUtils;
import com.obrenix.epicmix.utils.OmnitureReporting;

public class UserProfileActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener, DataRequestListener, UserActivitiesFragment.OnUpdateUserSummary {

	/**
	 * Intent extra key holding the id of the user whose profile is shown.
	 */
	public static final String INTENT_KEY_USER_ID = "userId";

	private ViewPager mPager;
	private RadioGroup mGroup;
	private UserProfilePagerAdapter mPagerAdapter;

	/**
	 * Empty unless the Intent supplies a prefix or setOmniturePrefix is called;
	 * getOmniturePinsArray puts it first in the pins path.
	 */
	private String mOmniturePrefix = "";
	private User mUser;

	private WebImageView mUserAvatar;
	private TextView mUserName;
	private TextView mUserLastActivity;

	private ActionBar mActionBar;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);
		
		mActionBar = (ActionBar)getSupportFragmentManager().findFragmentById(R.id.action_bar);
	
		Intent intent = getIntent();
		
		//get the user id that we want the profile for
		String userId = intent.getStringExtra(INTENT_KEY_USER_ID);
		// Resolved once here; updateUserSummary and all three pager fragments read this same
		// object.
		mUser = User.getById(this, userId);
		
		if (intent.hasExtra(OmnitureReporting.EXTRA_PREFIX))
			mOmniturePrefix = intent.getStringExtra(OmnitureReporting.EXTRA_PREFIX);

		//set up the radio buttons
		mGroup = (RadioGroup)findViewById(R.id.page_switcher);
		mGroup.setOnCheckedChangeListener(this);
		
		//set up the pager
		mPager = (ViewPager)findViewById(R.id.stats_pager);
		
		mPagerAdapter = new UserProfilePagerAdapter(getSupportFragmentManager(), mUser);
		// Gives the adapter the joined prefix, User, Pins path before the pins fragment exists, so
		// the fragment is created with it.
		mPagerAdapter.setOmniturePrefix(OmnitureReporting.joinPages(getOmniturePinsArray(mOmniturePrefix)));		
		mPager.setAdapter(mPagerAdapter);
		
		// Update user summary
		mUserAvatar = (WebImageView)findViewById(R.id.user_avatar);
		mUserName = (TextView)findViewById(R.id.user_name);
		mUserLastActivity = (TextView)findViewById(R.id.user_last_activity);
		// Fills avatar and name and hides the last-activity line until a FeedItem arrives; the
		// three views must be bound before this call.
		updateUserSummary(null);

		mPager.setOnPageChangeListener(this);
		// Called after the listener is set and the group is bound, so page 0's button starts
		// checked and its view is reported.
		onPageSelected(0);
	}

	
	/** Below are the implemented methods for the {@link OnPageChangeListener} */
	@Override
	public void onPageScrollStateChanged(int state) { }
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
	@Override
	public void onPageSelected(int index) {

		// Checks the button whose position equals the page index; an index past the last child
		// checks nothing.
		int len = mGroup.getChildCount();
		for (int i = 0; i < len; i++) {

			//this must be zero-based (index check for fragment order)
			if (i == index) {
				((RadioButton) mGroup.getChildAt(i)).setChecked(true);
				break;
			}
		}
		
		//log our omniture data
		OmnitureReporting omniture = new OmnitureReporting(this);
		
		// The pins page reports one array with the prefix inside it, while the other pages pass
		// the prefix and their path separately to trackPage.
		switch (index) {
		case 0:
			omniture.trackPage(mOmniturePrefix, new String[] {"User", "Activity"});
			break;
		case 1:
			omniture.trackPage(getOmniturePinsArray(mOmniturePrefix));
			break;
		case 2:
			omniture.trackPage(mOmniturePrefix, new String[] {"User", "Photos"});
			break;
		}
		
	}
	/** Above are the implemented methods for the {@link OnPageChangeListener} */

	/** Below is the implemented methods for the {@link OnCheckedChangeListener} */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Stays -1 when no child has checkedId, and then the pager is left alone; checking an
        // already checked button raises nothing, so this and onPageSelected don't loop.
        int index = -1;

		// Get target index
		int len = group.getChildCount();
		for (int i = 0; i < len; i++) {

			View view = group.getChildAt(i);
			if (view.getId() == checkedId) {

				index = i;
				break;
			}
		}

		if (-1 != index) {
			mPager.setCurrentItem(index);
		}
	}
	/** Above are the implemented methods for the {@link OnCheckedChangeListener} */
	

	//-------------------------------------------------------------------
	// OnUpdateUserSummary methods
	//-------------------------------------------------------------------
	@Override
	public void updateUserSummary(FeedItem item) {
		
		// Avatar and name come from mUser, not from the item, and are set again on every call.
		mUserAvatar.setImageWithURL(this, mUser.getAvatarUrl());
		mUserName.setText(mUser.getUserName());
		
		// A null item, as passed from onCreate, hides the line rather than leaving it blank.
		if (item == null)
			mUserLastActivity.setVisibility(View.GONE);
		else {
			mUserLastActivity.setVisibility(View.VISIBLE);
			mUserLastActivity.setText(getResources().getString(R.string.user_last_activity, DateUtils.getRelativeDisplayDate(item.getEventDate())));
		}
	}

	
	//-------------------------------------------------------------------
	// Public methods
	//-------------------------------------------------------------------
	/**
	 * Call to update the omniture prefix.
	 * 
	 * @param value - The new value of the prefix
	 */
	public void setOmniturePrefix(String value) {
		
		// Before onCreate the adapter is null; onCreate then passes this stored value on itself
		// unless the Intent carries its own prefix.
		mOmniturePrefix = value;
		
		//pass the prefix on to the child fragment
		if (mPagerAdapter != null)
			mPagerAdapter.setOmniturePrefix(OmnitureReporting.joinPages(getOmniturePinsArray(mOmniturePrefix)));
	}
	
	
	/**
	 * Call to return the current omniture prefix
	 */
	public String getOmniturePrefix() { return mOmniturePrefix; }
	

	/**
	 * Returns the pages array for a users pin activity
	 */
	public static String[] getOmniturePinsArray(String prefix) { return new String[] { prefix, "User", "Pins" }; }
	
	
	
	
	//-------------------------------------------------------------------
	// DataRequestListener Methods
	//-------------------------------------------------------------------
	@Override public void dataRequestStarted() { mActionBar.addDataRequest(); }
	/**
	 * Start and finish are paired with add and remove on the action bar; a failure changes nothing
	 * here.
	 */
	@Override public void dataRequestFailed() { /* Do nothing here */ }
	@Override public void dataRequestFinished() { mActionBar.removeDataRequest(); }
	
	
	
	
	
	
	/**
	 * Hands out the three profile fragments by position, creating each once with the shared User;
	 * the pins fragment also receives the stored Omniture prefix.
	 */
	private static class UserProfilePagerAdapter extends FragmentPagerAdapter {

		private UserActivitiesFragment mUserActivitiesFragment;
		private UserPinsFragment mUserPinsFragment;
		private UserPhotosFragment mUserPhotosFragment;
		
		/**
		 * Holds the joined pins path so a pins fragment created after setOmniturePrefix still gets
		 * the latest value.
		 */
		private String mOmniturePrefix = "";
		private User mUser;
		
		
		public UserProfilePagerAdapter(FragmentManager fm, User user) {
			super(fm);
			mUser = user;
		}

		@Override
		public Fragment getItem(int index) {
			
			Fragment fragment = null;
			switch (index) {
			case 0:
				if (mUserActivitiesFragment == null) {
					mUserActivitiesFragment = new UserActivitiesFragment();
					mUserActivitiesFragment.setUser(mUser);
				}
				fragment = mUserActivitiesFragment;
				break;
			case 1:
				if (mUserPinsFragment == null) {
					mUserPinsFragment = new UserPinsFragment();
					mUserPinsFragment.setUser(mUser);
					mUserPinsFragment.setOmniturePrefix(mOmniturePrefix);
				}
				fragment = mUserPinsFragment;
				break;
			case 2:
				if (mUserPhotosFragment == null) {
					mUserPhotosFragment = new UserPhotosFragment();
					mUserPhotosFragment.setUser(mUser);
				}
				fragment = mUserPhotosFragment;
				break;
			}
			// Null only for positions outside 0 to 2, which the count of 3 keeps the pager from
			// requesting.
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

		
		/**
		 * Stores the value and updates the pins fragment if it already exists; otherwise getItem
		 * applies it when the fragment is created.
		 */
		private void setOmniturePrefix(String value) {
			
			mOmniturePrefix = value;
			
			if (mUserPinsFragment != null)
				mUserPinsFragment.setOmniturePrefix(value);
		}
		
	}
	
}
