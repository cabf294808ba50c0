/*
 * Shows the current user's ski stats as three swipeable pages (day, season, lifetime) kept in step
 * with a row of radio buttons, with a level header above them. Swiping fires onPageSelected, which
 * checks the matching button and reports the page to Omniture. Tapping a button fires
 * onCheckedChanged, which moves the pager; checking an already checked button raises no new event,
 * so the two listeners don't loop. requestUser and onUpdateLevel serve
 * StatsFragment.OnUserDataListener callers, and the data request callbacks are forwarded to the
 * action bar fragment.
 */
package com.obrenix.epicmix.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.ActionBar;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.graphics.ProgressBar;
import com.obrenix.epicmix.networking.requests.listeners.DataRequestListener;
import com.obrenix.epicmix.stats.LifetimeStatsFragment;
import com.obrenix.epicmix.stats.MyStatsFragment;
import com.obrenix.epicmix.stats.SeasonStatsFragment;
import com.obrenix.epicmix.stats.StatsFragment;
import com.obrenix.epicmix.utils.NumberUtils;
import com.obrenix.epicmix.utils.OmnitureReporting;

import java.sql.SQLException;

public class StatsActivity extends BaseActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener, StatsFragment.OnUserDataListener, DataRequestListener {

	
	private TextView mLevelLabel;
	private TextView mPointsLabel;
	private ProgressBar mProgressBar;

	private RadioGroup mGroup;
	private ViewPager mPager;
	
	private User mUser;
	private OmnitureReporting mOmniture;
	private ActionBar mActionBar;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats);
		
		//set up the radio buttons
		mGroup = (RadioGroup)findViewById(R.id.page_switcher);
		mGroup.setOnCheckedChangeListener(this);
		
		//set up the pager
		mPager = (ViewPager)findViewById(R.id.stats_pager);
		StatsPagerAdapter adapter = new StatsPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(adapter);
		mPager.setOnPageChangeListener(this);
		// Run by hand so the first page's button is checked and its view reported at startup;
		// mGroup must already be bound, and the Omniture reporter is created on this first call.
		onPageSelected(0);
		
		//other views
		mLevelLabel = (TextView)findViewById(R.id.level_label);
		mPointsLabel = (TextView)findViewById(R.id.points_label);
		mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
		
		mActionBar = (ActionBar)getSupportFragmentManager().findFragmentById(R.id.action_bar);
	}

	/** Below are the implemented methods for the {@link OnPageChangeListener} */
	@Override
	public void onPageScrollStateChanged(int state) { }
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
	/**
	 * Assumes the group's children are RadioButtons in the same order as the pager's pages, so
	 * index 1 checks the second child.
	 */
	@Override
	public void onPageSelected(int index) {
		((RadioButton) mGroup.getChildAt(index)).setChecked(true);
		
		//log our omniture data
		if (mOmniture == null)
			mOmniture = new OmnitureReporting(this);
		
		// Indexes outside 0 to 2 are not reported.
		switch (index) {
		case 0:
			mOmniture.trackPage(new String[] { "Stats", "Day"});
			break;
		case 1:
			mOmniture.trackPage(new String[] {"Stats", "Season"});
			break;
		case 2:
			mOmniture.trackPage(new String[] {"Stats", "Lifetime"});
			break;
		}
		
	}
	/** Above are the implemented methods for the {@link OnPageChangeListener} */

	/** Below is the implemented methods for the {@link OnCheckedChangeListener} */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Stays -1 when no child has checkedId, for example when the group is cleared and reports
        // -1, and then the pager stays where it is.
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
	// Private methods
	//-------------------------------------------------------------------
	private User getCurrentUser() {
		// Caches the user after the first non-null lookup; while the application has no current
		// user, each call asks again.
		if (mUser == null) {
			EpicApplication app = (EpicApplication)getApplication();
			mUser = app.getCurrentUser();
		}
		
		return mUser;
	}
	
	
	//-------------------------------------------------------------------
	// OnUserDataListener methods
	//-------------------------------------------------------------------
	@Override
	public void onUpdateLevel() {
		User user = getCurrentUser();
		if (user != null) {
			// A failed refresh is only printed, and the labels below are filled from the values
			// the object already holds.
			try {
				user.refresh();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			Resources res = getResources();
			
			mLevelLabel.setText(res.getString(R.string.level_current, user.getLevel()));
			// Example: 5,000 points available and 3,200 earned gives 1,800 to go and, below, a
			// progress of 0.64.
			int pointsUntilLevel = user.getPointsAvailable() - user.getPointsTotal();
			mPointsLabel.setText(res.getString(R.string.level_points_to_go, NumberUtils.formatAsString(pointsUntilLevel)));
			
			// Both operands are cast to double so the ratio is not truncated to 0 by integer
			// division.
			double progress = (double)user.getPointsTotal() / (double)user.getPointsAvailable();
			mProgressBar.setPercentage(progress);
		}
	}

	@Override
	public User requestUser() {
		return getCurrentUser();
	}

	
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
	 * Serves the three stats fragments by position, creating each on first request and returning
	 * the same instance afterwards for this adapter's lifetime; positions follow the radio button
	 * order that onPageSelected relies on.
	 */
	private static class StatsPagerAdapter extends FragmentPagerAdapter {

		private MyStatsFragment mDayStatsFragment;
		private SeasonStatsFragment mSeasonStatsFragment;
		private LifetimeStatsFragment mLifetimeStatsFragment;
		
		
		public StatsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			
			Fragment fragment = null;
			switch (index) {
			case 0:
				if (mDayStatsFragment == null)
					mDayStatsFragment = new MyStatsFragment();
				fragment = mDayStatsFragment;
				break;
			case 1:
				if (mSeasonStatsFragment == null)
					mSeasonStatsFragment = new SeasonStatsFragment();
				fragment = mSeasonStatsFragment;
				break;
			case 2:
				if (mLifetimeStatsFragment == null)
					mLifetimeStatsFragment = new LifetimeStatsFragment();
				fragment = mLifetimeStatsFragment;
				break;
			}
			// Null only for a position outside 0 to 2, which the count of 3 keeps the pager from
			// asking for.
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}
		
	}
	
}
