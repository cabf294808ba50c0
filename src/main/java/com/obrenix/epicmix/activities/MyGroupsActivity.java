/*
 * Shows the current user's group in a three-page pager (activity, pins, members) kept in step with
 * a radio-button switcher, or a call-to-action text instead. onCreate reads the group id and, when
 * there is one, asks GroupMembersController for the members. The controller's callbacks count
 * pending loads, record a network failure and pick the CTA message. updateView then uses
 * mHasGroup, mNetworkError and mPendingLoads to decide which layout is visible. Page changes from
 * either the pager or the radio group end up in onPageSelected, which checks the matching button,
 * reports the page for analytics and lets the adapter set up the pins page on its first showing.
 */
package com.obrenix.epicmix.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.ActionBar;
import com.obrenix.epicmix.data.Group;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.groups.GroupActivityFragment;
import com.obrenix.epicmix.groups.GroupMembersFragment;
import com.obrenix.epicmix.groups.GroupPinsFragment;
import com.obrenix.epicmix.networking.controllers.GroupMembersController;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;
import com.obrenix.epicmix.utils.DateUtils;
import com.obrenix.epicmix.utils.OmnitureReporting;

import java.util.Date;
import java.util.List;

public class MyGroupsActivity extends BaseActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener,
		SimpleListListener<User> {

	private ViewPager mPager;
	private RadioGroup mGroup;
	private ActionBar mActionBar;
	/**
	 * Set by dataRequestFailed and cleared by dataRequestStarted; while true, updateView shows the
	 * normal layout rather than the CTA.
	 */
	private boolean mNetworkError = false;
	private boolean mHasGroup = true;
	private TextView mCtaText;
	private View mNormalLayout;
	/**
	 * Member requests in flight: raised in dataRequestStarted, lowered in dataRequestFinished;
	 * updateView reveals the CTA only when this is zero, so it does not appear while a request
	 * runs.
	 */
	private int mPendingLoads = 0;
	private TextView mLastActivity;
	private TextView mLastActivityLabel;
	private String mGroupId;
	private GroupPagerAdapter mAdapter;
	private OmnitureReporting mOmniture;

	/**
	 * Pager positions, which are also the indexes of the radio group's children; onPageSelected
	 * and onCheckedChanged depend on the buttons being laid out in this same order.
	 */
	static final int GROUP_ACTIVITY_VIEW = 0;
	static final int GROUP_PINS_VIEW = 1;
	static final int GROUP_MEMBERS_VIEW = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_groups);
		
		mActionBar = (ActionBar) getSupportFragmentManager().findFragmentById(R.id.action_bar);
		mNormalLayout = findViewById(R.id.normal_layout);
		mCtaText = (TextView) findViewById(R.id.cta_text);
		mGroup = (RadioGroup) findViewById(R.id.page_switcher);
		mGroup.setOnCheckedChangeListener(this);

		mPager = (ViewPager) findViewById(R.id.group_pager);
		mAdapter = new GroupPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);

		mLastActivityLabel = (TextView) findViewById(R.id.last_activity_label);
		mLastActivity = (TextView) findViewById(R.id.last_activity);

		// A null or empty group id means the user has no group and gets the CTA path below.
		mGroupId = ((EpicApplication) getApplication()).getCurrentUser().getGroupId();

		// If the user doesn't have a group, make sure that the CTA appears
		if (TextUtils.isEmpty(mGroupId)) {
			mHasGroup = false;
			setCtaText(true);
		} else {
			mHasGroup = true;

			// Retrieve group members
			GroupMembersController controller = new GroupMembersController(this);
			controller.addListener(this);
			// A null return is taken as no request having been started; the CTA text then depends
			// on whether the controller reports the previous throttled request as successful: the
			// no-family text if so, the no-network text otherwise.
			if (controller.retrieveMembers(mGroupId) == null) {
				setCtaText(controller.didPreviousThrottleSucceed(mGroupId));
			}
		}

		// With no group and nothing pending this shows the CTA; with a group it shows the normal
		// layout.
		updateView();
		mPager.setOnPageChangeListener(this);
		
		// The pager does not report its initial page to the listener, so this call checks the
		// first button and tracks the activity page by hand.
		onPageSelected(0);
	}

	@Override
	protected void onDestroy() {
		mLastActivity = null;

		super.onDestroy();
	}

	private void setCtaText(boolean networkSucceeded) {
		mCtaText.setText(networkSucceeded ? R.string.cta_no_family : R.string.cta_no_network);
	}

	private void updateView() {
		// Example: no group, one load pending and no error, so neither branch changes anything and
		// the current visibility stays until dataRequestFinished calls this again with zero
		// pending.
		if (mHasGroup || mNetworkError) {
			mCtaText.setVisibility(View.GONE);
			mNormalLayout.setVisibility(View.VISIBLE);
		} else {
			if (mPendingLoads == 0) {
				mCtaText.setVisibility(View.VISIBLE);
				mNormalLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Not implemented
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Not implemented
	}

	@Override
	public void onPageSelected(int position) {
			
		// Checks the button whose child index equals the page position; a position beyond the
		// child count checks nothing.
		for(int i = 0; i < mGroup.getChildCount(); i++)
			if(i == position ) {
				((RadioButton) mGroup.getChildAt(i)).setChecked(true);
				break;
			}
		// Created on the first page selection, which is the explicit call at the end of onCreate.
		if (mOmniture == null) {
			mOmniture = new OmnitureReporting(this);
		}
		switch (position) {
			case GROUP_ACTIVITY_VIEW:
				mOmniture.trackPage(MyGroupsActivity.getOmnitureActivitiesArray());
				break;
			case GROUP_PINS_VIEW:
				mOmniture.trackPage(MyGroupsActivity.getOmniturePinsArray());
				break;
			case GROUP_MEMBERS_VIEW:
				mOmniture.trackPage(MyGroupsActivity.getOmnitureMembersArray());
				break;
			default:
				break;
		}
		// Lets the adapter initialise the pins fragment the first time its page is shown.
		mAdapter.onPageViewChange(position);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Stays -1 when no child's id matches checkedId, and the pager is then left where it is.
		int position = -1;
		
		for(int i = 0; i < group.getChildCount(); i++)
			if(group.getChildAt(i).getId() == checkedId) {
				position = i;
				break;
			}
		
		if (-1 != position) {
			mPager.setCurrentItem(position);
		}
	}

	/**
	 * Inner class used to adapt the GroupFragments to the activity's view pager.
	 */
	private static class GroupPagerAdapter extends FragmentPagerAdapter implements PageViewChangeListener {

		/**
		 * Each page's fragment is cached on first getItem so it is built once per adapter and
		 * given its analytics prefix, for example the joined "Family" and "Pins" for the pins
		 * page.
		 */
		private GroupActivityFragment mActivityFragment;
		private GroupPinsFragment mPinsFragment;
		private GroupMembersFragment mMembersFragment;

		public GroupPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			
			// Any position outside 0 to 2 returns null; getCount keeps the pager asking only for
			// those three.
			switch (position) {
			case GROUP_ACTIVITY_VIEW:
				if (mActivityFragment == null) {
					mActivityFragment = new GroupActivityFragment();
					mActivityFragment.setOmniturePrefix(OmnitureReporting
						.joinPages(getOmnitureActivitiesArray()));
				}
				fragment = mActivityFragment;
				break;
			case GROUP_PINS_VIEW:
				if (mPinsFragment == null) {
					mPinsFragment = new GroupPinsFragment();
					mPinsFragment.setOmniturePrefix(OmnitureReporting.joinPages(MyGroupsActivity
						.getOmniturePinsArray()));
				}				
				fragment = mPinsFragment;
				break;
			case GROUP_MEMBERS_VIEW:
				if (mMembersFragment == null) {
					mMembersFragment = new GroupMembersFragment();
					mMembersFragment.setOmniturePrefix(OmnitureReporting.joinPages(MyGroupsActivity
						.getOmnitureMembersArray()));
				}
				fragment = mMembersFragment;
				break;
			}

			return fragment;		
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A recreated activity gets its pages back from the fragment manager, not from getItem.
			Object fragment = super.instantiateItem(container, position);
			// Only the pins reference is refreshed here because onPageViewChange is the only code
			// that uses a cached fragment after it is created.
			if (position == GROUP_PINS_VIEW) {
				mPinsFragment = (GroupPinsFragment) fragment;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public void onPageViewChange(int pageView) {
			switch (pageView) {
				case GROUP_PINS_VIEW:
					// The null check covers the case where the pins page has not been instantiated
					// yet; initializeView runs only while the fragment reports its first view.
					if (mPinsFragment != null && mPinsFragment.isFirstView()) {
						mPinsFragment.initializeView();
					}
					break;
			}
		}
	}

	@Override
	public void listReceived(List<User> data) {
		// Unused
	}

	@Override
	public void dataRequestStarted() {
		mPendingLoads++;
		mActionBar.addDataRequest();
		// A new request resets the message to the no-family text and clears any earlier error
		// until told otherwise.
		setCtaText(true);
		mNetworkError = false;
	}

	@Override
	public void dataRequestFailed() {
		// The pending count and the action-bar indicator are left for dataRequestFinished to
		// update.
		setCtaText(false);
		mNetworkError = true;
	}

	@Override
	public void dataRequestFinished() {
		mPendingLoads--;
		mActionBar.removeDataRequest();
		updateView();
	}
	
	/**
	 * The page name arrays feed both trackPage and joinPages, so each fragment's prefix matches
	 * the page tracked for it; each call returns a new array.
	 */
	private static String[] getOmnitureActivitiesArray() {
		return new String[] { "Family", "Activity" };
	}
	
	private static String[] getOmniturePinsArray() {
		return new String[] { "Family", "Pins" };
	}
	
	private static String[] getOmnitureMembersArray() {
		return new String[] { "Family", "Members" };
	}

	/**
	 * Shows the label and relative date only when the stored group has a last-activity date;
	 * nothing here hides them again, and users with no group are skipped.
	 */
	public void updateLastActivity() {
		if (mHasGroup) {
			Group group = Group.getById(getBaseContext(), mGroupId);
			Date lastActivity = group.getLastActivity();
			if (lastActivity != null) {
				mLastActivity.setText(DateUtils.getRelativeDisplayDate(lastActivity));
				mLastActivity.setVisibility(View.VISIBLE);
				mLastActivityLabel.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Inner interface used to alert listeners that the active
	 * fragment filling the pager has changed.
	 */
	private interface PageViewChangeListener {

		void onPageViewChange(int pageView);
	}
}
