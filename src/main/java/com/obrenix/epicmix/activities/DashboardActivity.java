/*
 * Dashboard with four swipeable pages (activity, pins, photos and mountain map) kept in step with
 * a row of radio buttons. Checking a button moves the pager to that button's child index.
 * Selecting a page checks the matching button, reports the page for tracking and lets the adapter
 * initialize pins or photos on first view. The page constants double as pager positions and
 * radio-button child indexes, so all three orders must match. Pin retrieval starts on create,
 * data-request callbacks drive the action bar spinner, and public methods switch the map to
 * fullscreen and toggle swiping.
 */
package com.obrenix.epicmix.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.ActionBar;
import com.obrenix.epicmix.dashboard.ActivityDashboardFragment;
import com.obrenix.epicmix.dashboard.MountainDashboardFragment;
import com.obrenix.epicmix.dashboard.PhotoDashboardFragment;
import com.obrenix.epicmix.dashboard.PinDashboardFragment;
import com.obrenix.epicmix.networking.controllers.PinsController;
import com.obrenix.epicmix.networking.requests.listeners.DataRequestListener;
import com.obrenix.epicmix.utils.OmnitureReporting;
import com.obrenix.epicmix.widgets.CustomViewPager;

public class DashboardActivity extends BaseActivity implements DataRequestListener {

	static final int ACTIVITY_VIEW = 0;
	static final int PINS_VIEW = 1;
	static final int PHOTOS_VIEW = 2;
	static final int MAPS_VIEW = 3;

	private OmnitureReporting mOmniture;
	private CustomViewPager mPager;
	private RadioGroup mPageControl;
	private ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);

		mActionBar = (ActionBar) getSupportFragmentManager().findFragmentById(R.id.action_bar);

		mPager = (CustomViewPager) findViewById(R.id.dashboard_pager);
		mPageControl = (RadioGroup) findViewById(R.id.paging_control);
		mPageControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Finds the position of the checked button among the group's children. A result of
				// -1 means no child carries checkedId, e.g. when the group is cleared and
				// checkedId is -1, and then the pager is left alone.
				int thePageNumber = -1;
				int theNumChildren = group.getChildCount();
				for (int i = 0; i < theNumChildren; i++) {
					View theChild = group.getChildAt(i);
					if (theChild.getId() == checkedId) {
						thePageNumber = i;
						break;
					}
				}

				if (-1 != thePageNumber) {
					mPager.setCurrentItem(thePageNumber);
				}
			}
		});

		final DashboardPagerAdapter adapter = new DashboardPagerAdapter(getSupportFragmentManager());
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageSelected(int index) {
				((RadioButton) mPageControl.getChildAt(index)).setChecked(true);
				omniturePageChangeListener.onPageSelected(index);

				adapter.onPageViewChange(index);
			}

		});
		mPager.setAdapter(adapter);

		PinsController theController = new PinsController(this);
		theController.retrievePins();
	}

	/**
	 * Holds one instance of each page fragment, created on first request, and triggers first-view
	 * initialization for the pins and photos pages.
	 */
	private static class DashboardPagerAdapter extends FragmentPagerAdapter implements PageViewChangeListener {

		private ActivityDashboardFragment mActivityDashboardFragment;
		private PinDashboardFragment mPinDashboardFragment;
		private PhotoDashboardFragment mPhotoDashboardFragment;
		private MountainDashboardFragment mMountainFragment;

		public DashboardPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			Fragment theFragment = null;

			// Positions outside 0–3 fall through the switch and return null; getCount keeps the
			// pager to those four.
			switch (position) {
				case ACTIVITY_VIEW:
					if (mActivityDashboardFragment == null) {
						mActivityDashboardFragment = new ActivityDashboardFragment();
					}
					theFragment = mActivityDashboardFragment;
					break;
				case PINS_VIEW:
					if (mPinDashboardFragment == null) {
						mPinDashboardFragment = new PinDashboardFragment();
						// The pins fragment gets the same page path that the tracking listener
						// reports when the pins page is selected, joined into one prefix.
						mPinDashboardFragment.setOmniturePrefix(OmnitureReporting.joinPages(getOmniturePinsArray()));
					}
					theFragment = mPinDashboardFragment;
					break;
				case PHOTOS_VIEW:
					if (mPhotoDashboardFragment == null) {
						mPhotoDashboardFragment = new PhotoDashboardFragment();
					}
					theFragment = mPhotoDashboardFragment;
					break;
				case MAPS_VIEW:
					if (mMountainFragment == null) {
						mMountainFragment = new MountainDashboardFragment();
						mMountainFragment.setTouchToggles(true);
						mMountainFragment.setOmniturePrefix("Dashboard");
					}
					theFragment = mMountainFragment;
					break;
			}

			return theFragment;
		}

		@Override
		public int getCount() {

			return 4;
		}

		@Override
		public void onPageViewChange(int pageView) {
			switch (pageView) {
			case PINS_VIEW:
				if (mPinDashboardFragment != null && mPinDashboardFragment.isFirstView()) {
					mPinDashboardFragment.initializeView();
				}
				break;
			case PHOTOS_VIEW:
				if (mPhotoDashboardFragment != null && mPhotoDashboardFragment.isFirstView()) {
					mPhotoDashboardFragment.initializeView();
				}
				break;
			}
		}
	}

	private ViewPager.OnPageChangeListener omniturePageChangeListener = new ViewPager.OnPageChangeListener() {

		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		// The reporter is created on the first selection. Only the pins and photos pages are
		// reported here; the activity and map pages send nothing.
		public void onPageSelected(int pageIndex) {

			if (mOmniture == null) {
				mOmniture = new OmnitureReporting(DashboardActivity.this);
			}

			switch (pageIndex) {
			case PINS_VIEW:
				mOmniture.trackPage(getOmniturePinsArray());
				break;
			case PHOTOS_VIEW:
				mOmniture.trackPage(new String[] { "Dashboard", "Photos" });
				break;
			}
		}
	};

	public void enterFullscreenMap() {
		// Hides the action bar and the page buttons, and strips the map container's margins and
		// white frame; leaveFullscreenMap reverses each step with 10-pixel margins and a white
		// background. The container must sit in a LinearLayout or the cast fails.
		View theActionBar = findViewById(R.id.action_bar);
		theActionBar.setVisibility(View.GONE);

		View thePagingControl = findViewById(R.id.paging_control);
		thePagingControl.setVisibility(View.GONE);

		RelativeLayout theContainer = (RelativeLayout) findViewById(R.id.mountain_face_content);
		LinearLayout.LayoutParams theParams = (LinearLayout.LayoutParams) theContainer.getLayoutParams();
		theParams.setMargins(0, 0, 0, 0);
		theContainer.setBackgroundColor(Color.BLACK);
	}

	public void leaveFullscreenMap() {
		View theActionBar = findViewById(R.id.action_bar);
		theActionBar.setVisibility(View.VISIBLE);

		View thePagingControl = findViewById(R.id.paging_control);
		thePagingControl.setVisibility(View.VISIBLE);

		RelativeLayout theContainer = (RelativeLayout) findViewById(R.id.mountain_face_content);
		LinearLayout.LayoutParams theParams = (LinearLayout.LayoutParams) theContainer.getLayoutParams();
		theParams.setMargins(10, 10, 10, 10);
		theContainer.setBackgroundColor(Color.WHITE);
	}

	public void setPagingEnabled(boolean paging) {

		mPager.setPagingEnabled(paging);
	}

	private interface PageViewChangeListener {
		public void onPageViewChange(int pageView);
	}

	/**
	 * Returns a new array on each call, so the fragment prefix and the tracked page never share
	 * one mutable array.
	 */
	private static String[] getOmniturePinsArray() {
		return new String[] { "Dashboard", "Pins" };
	}

	@Override
	public void dataRequestStarted() {
		mActionBar.addDataRequest();

	}

	@Override
	public void dataRequestFailed() {

	}

	@Override
	public void dataRequestFinished() {
		mActionBar.removeDataRequest();
	}

}
