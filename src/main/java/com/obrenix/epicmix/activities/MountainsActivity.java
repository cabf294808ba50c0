/*
 * Shows five swipeable pages for a chosen mountain (weather, terrain, lifts, cameras and road
 * conditions) with a radio group that mirrors the pager. A swipe checks the matching radio button,
 * and a checked button moves the pager, so both always show the same position. Each page change
 * and each mountain change from the picker reports a page path {"Mountains", mountain name, page
 * name}. mOmniturePage carries the current page name between those two reports. A mountain change
 * is also pushed to every registered listener, and data-request callbacks adjust the action bar's
 * request count.
 */
package com.obrenix.epicmix.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.ActionBar;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.mountains.LiftFragment;
import com.obrenix.epicmix.mountains.MountainCamerasFragment;
import com.obrenix.epicmix.mountains.RoadConditionsFragment;
import com.obrenix.epicmix.mountains.TerrainFragment;
import com.obrenix.epicmix.mountains.WeatherFragment;
import com.obrenix.epicmix.networking.requests.listeners.DataRequestListener;
import com.obrenix.epicmix.utils.OmnitureReporting;
import com.obrenix.epicmix.widgets.MountainPicker;

import java.util.HashSet;

public class MountainsActivity extends BaseActivity implements ViewPager.OnPageChangeListener, 
RadioGroup.OnCheckedChangeListener, DataRequestListener {
    private ViewPager mPager;
    private ActionBar mActionBar;
    private MountainPicker mMountainPicker;
    
    /**
     * Argument under which each mountain page keeps its resort id, so a recreated page finds it.
     */
    public static final String ARG_RESORT_ID = "resortId";
    public static final String INTENT_MOUNTAIN_CHANGED = "com.obrenix.epicmix.activities.mountainsactivity.mountainchanged";
    /**
     * Implemented by whatever wants the resort chosen in the picker; it is registered through
     * addListener.
     */
    public interface MountainsActivityMountainChangedListener {
        public void onMountainChanged(Resort resort);
    }
    /**
     * Because this is a set, a listener added twice is notified once. The set is made with the
     * activity, as fragments restored by super.onCreate register before onCreate ends.
     */
    protected HashSet<MountainsActivityMountainChangedListener> mListeners = new HashSet<MountainsActivityMountainChangedListener>();
    
    /**
     * Page positions shared by the adapter and onPageSelected. They must also match the order of
     * the radio buttons, because a page's position is taken as its child index in the radio group.
     */
    static final int WEATHER_VIEW = 0;
    static final int TERRAIN_VIEW = 1;
    static final int LIFTS_VIEW = 2;
    static final int MOUNTAIN_CAMS_VIEW = 3;
    static final int ROAD_CONDITIONS_VIEW = 4;
    private RadioGroup mGroup;
    private MountainsPagerAdapter mAdapter;
    /**
     * Name of the page now shown. It is kept so that a mountain change reports the same page under
     * the new mountain.
     */
    private String mOmniturePage = "Weather";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mountains);
        mActionBar = (ActionBar)getSupportFragmentManager().findFragmentById(R.id.action_bar);
        mMountainPicker = (MountainPicker)findViewById(R.id.mountain_picker);
        mMountainPicker.setMountainChangedListener(mountainChangeListener);
        mGroup = (RadioGroup)findViewById(R.id.page_switcher);
        mGroup.setOnCheckedChangeListener(this);
        mPager = (ViewPager)findViewById(R.id.mountain_pager);
        mPager.setOnPageChangeListener(this);
        mAdapter = new MountainsPagerAdapter(getSupportFragmentManager(), mMountainPicker);
        mPager.setAdapter(mAdapter);
        // Called by hand so the first radio button is checked and the Weather page is reported,
        // because setting the adapter does not call onPageSelected for the first page.
        onPageSelected(0);
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        // Do nothing
    }
    
    @Override
    public void onPageSelected(int position) {
        // Checks only the child whose index equals position; a position beyond the group's
        // children checks nothing. Checking it fires onCheckedChanged, which sets the pager to the
        // page it already shows.
        int len = mGroup.getChildCount();
        for (int i = 0; i < len; i++) {
            if (i == position) {
                ((RadioButton)mGroup.getChildAt(i)).setChecked(true);
                break;
            }
        }
        // A position outside 0 to 4 keeps the previous page name.
        switch (position) {
	    	case WEATHER_VIEW:
	    		mOmniturePage = "Weather";
	    		break;
	    	case TERRAIN_VIEW:
	    		mOmniturePage = "Terrain";
	    		break;
	    	case LIFTS_VIEW:
	    		mOmniturePage = "Lifts";
	    		break;
	    	case MOUNTAIN_CAMS_VIEW:
	    		mOmniturePage = "Cams";
	    		break;
	    	case ROAD_CONDITIONS_VIEW:
	    		mOmniturePage = "Roads";
	    		break;
        }
        // Example: after a swipe to position 2 with no mountain selected, the path reported is
        // Mountains, All, Lifts.
        trackCurrentMountainsPage(mOmniturePage, mMountainPicker.getSelectedMountain());
    	// Lets the camera and road pages load their content the first time they are shown.
    	mAdapter.onPageViewChange(position);
    }
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Turns the checked id into a child index. If no child has that id, as when the group is
        // cleared with id -1, position stays -1 and the pager does not move.
        int len = group.getChildCount();
        int position = -1;
        for (int i = 0; i < len; i++) {
            if (group.getChildAt(i).getId() == checkedId) {
                position = i;
                break;
            }
        }
    
        if (-1 != position) {   
            mPager.setCurrentItem(position);
        }
    }
    
    /**
     * A null resort is reported as "All"; otherwise the resort's name is used.
     */
    private void trackCurrentMountainsPage(String currentPage, Resort resort) {
    	String mountainName = "All";
    	if (null != resort) {
    		mountainName = resort.getName();
    	}
    	OmnitureReporting omniture = new OmnitureReporting(this);
        String[] omniturePages = {"Mountains", mountainName, currentPage};
        omniture.trackPage(omniturePages);
    }

    /**
     * Runs when the picker's selection changes. The new resort is looked up by id, pushed to
     * listeners, and then the current page is reported again under the new mountain name.
     */
    private MountainPicker.OnMountainChangedListener mountainChangeListener = new MountainPicker.OnMountainChangedListener() {
        @Override
        public void onChange(int resortId) {
            Resort resort = Resort.getById(getApplicationContext(), resortId);
            notifyListeners(resort);
            trackCurrentMountainsPage(mOmniturePage, resort);
        }
    };
    
    /**
     * Holds one fragment per page. Each fragment is built with the mountain selected in the picker
     * at the moment it is first needed.
     */
    private static class MountainsPagerAdapter extends FragmentPagerAdapter implements PageViewChangeListener {
        
        private WeatherFragment mWeatherFragment;
        private TerrainFragment mTerrainFragment;
        private LiftFragment mLiftsFragment;
        private MountainCamerasFragment mCamsFragment;
        private RoadConditionsFragment mRoadsFragment;
        private MountainPicker mMountainPicker;

        public MountainsPagerAdapter(FragmentManager fm, MountainPicker mountainPicker) {
            super(fm);
            
            mMountainPicker = mountainPicker;
        }
        
        /**
         * FragmentPagerAdapter calls this only when the fragment manager does not already hold the
         * page. The fields keep the first instance built for each position.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;
            switch(position) {
                case WEATHER_VIEW:
                    if (null == mWeatherFragment) {
                        mWeatherFragment = new WeatherFragment(mMountainPicker.getSelectedMountain());
                    }
                    frag = mWeatherFragment;
                    break;
                case TERRAIN_VIEW:
                    if (null == mTerrainFragment) {
                        mTerrainFragment = new TerrainFragment(mMountainPicker.getSelectedMountain());
                    }
                    frag = mTerrainFragment;
                    break;
                case LIFTS_VIEW: 
                    if (null == mLiftsFragment) {
                        mLiftsFragment = new LiftFragment(mMountainPicker.getSelectedMountain());
                    }
                    frag = mLiftsFragment;
                    break;
                case MOUNTAIN_CAMS_VIEW:
                    if (null == mCamsFragment) {
                        mCamsFragment = new MountainCamerasFragment(mMountainPicker.getSelectedMountain());
                    }
                    frag = mCamsFragment;
                    break;
                case ROAD_CONDITIONS_VIEW:
                    if (null == mRoadsFragment) {
                        mRoadsFragment = new RoadConditionsFragment(mMountainPicker.getSelectedMountain());
                    }
                    frag = mRoadsFragment;
                    break;
            }
            
            return frag;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A recreated activity gets its pages back from the fragment manager, not from getItem.
            Object fragment = super.instantiateItem(container, position);
            // Only the camera and road pages are captured, because onPageViewChange drives only
            // those two.
            if (position == MOUNTAIN_CAMS_VIEW) {
                mCamsFragment = (MountainCamerasFragment) fragment;
            } else if (position == ROAD_CONDITIONS_VIEW) {
                mRoadsFragment = (RoadConditionsFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // One page for each of the position constants 0 to 4.
            return 5;
        }

        /**
         * Starts the camera or road page's view only on its first showing, so those pages load
         * only when visited. The null checks skip a page the pager has not yet created or
         * restored.
         */
        @Override
        public void onPageViewChange(int pageView) {
            switch (pageView) {
	            case MOUNTAIN_CAMS_VIEW:
	            	if (mCamsFragment != null && mCamsFragment.isFirstView()) {
	                	mCamsFragment.initializeView();
	                }
	            	break;
	            case ROAD_CONDITIONS_VIEW:
	                if (mRoadsFragment != null && mRoadsFragment.isFirstView()) {
	            		mRoadsFragment.initializeView();
	                }
	            	break;
            }
        }
    }

	/**
	 * Each start adds one to the action bar's request count and each finish removes one; a failure
	 * changes nothing here.
	 */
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
	
	public void addListener(MountainsActivityMountainChangedListener l) {
	    mListeners.add(l);
	}
	
	public void removeListener(MountainsActivityMountainChangedListener l) {
	    mListeners.remove(l);
	}
	
	/**
	 * Listeners are called in the set's iteration order, which is not the order in which they were
	 * added.
	 */
	public void notifyListeners(Resort resort) {
	    for(MountainsActivityMountainChangedListener l : mListeners) {
	        l.onMountainChanged(resort);
	    }
	}

	/**
	 * Lets the activity tell the adapter which page became visible.
	 */
	private interface PageViewChangeListener {
		public void onPageViewChange(int pageView);
	}
}
