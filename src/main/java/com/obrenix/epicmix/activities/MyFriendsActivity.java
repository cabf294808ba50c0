/*
 * Shows the current user's friends on three swipeable pages (A to Z, on mountain and rank), with a
 * radio group kept in step with the pager as on the mountains screen. The friend list comes from
 * two sources: a background read of stored friends through loadFriends, and a network request
 * through FriendsController whose callbacks land in listReceived and the dataRequest methods.
 * mReceivedList holds whichever list is current. mPendingLoads counts the loads still running, so
 * updateView does not show the "no friends" call-to-action while a load may still bring friends.
 * Each page change reports a page path, and each page fragment gets its reporting prefix when it
 * is created.
 */
package com.obrenix.epicmix.activities;

import android.content.Context;
import android.os.AsyncTask;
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
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.data.UserFriend;
import com.obrenix.epicmix.friends.FriendGridFragment;
import com.obrenix.epicmix.friends.FriendRankFragment;
import com.obrenix.epicmix.networking.controllers.FriendsController;
import com.obrenix.epicmix.networking.requests.FriendsRequest;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;
import com.obrenix.epicmix.utils.OmnitureReporting;
import com.obrenix.epicmix.utils.UserPrefs;

import java.util.List;

public class MyFriendsActivity extends BaseActivity implements ViewPager.OnPageChangeListener, 
    RadioGroup.OnCheckedChangeListener, SimpleListListener<UserFriend> {
    private ViewPager mPager;
    private ActionBar mActionBar;
    private FriendsPagerAdapter mAdapter;
    private RadioGroup mGroup;
    private TextView mCtaText;
    private View mNormalLayout;
    private FriendsController mFriendsController;
    private Context mContext;
    private OmnitureReporting mOmniture;
    
    /**
     * Null until either source delivers a list. A list from the controller always replaces it,
     * while the stored read fills it only if it is still null.
     */
    private List<UserFriend> mReceivedList = null;
    /**
     * Loads in flight. It rises in onPreExecute and dataRequestStarted and falls in onPostExecute
     * and dataRequestFinished, so it returns to zero when both sources are done.
     */
    private int mPendingLoads = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_friends);
        mContext = this;
        mActionBar = (ActionBar)getSupportFragmentManager().findFragmentById(R.id.action_bar);
        mNormalLayout = findViewById(R.id.normal_layout);
        mCtaText = (TextView)findViewById(R.id.cta_text);
        mGroup = (RadioGroup)findViewById(R.id.page_switcher);
        mGroup.setOnCheckedChangeListener(this);
        mPager = (ViewPager)findViewById(R.id.stats_pager);
        mAdapter = new FriendsPagerAdapter(this, getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);
        // Called by hand so the first radio button is checked and the A to Z page is reported,
        // because setting the adapter does not call onPageSelected for the first page.
        onPageSelected(0);
        mFriendsController = new FriendsController(this);
        // The listener is added before retrieveFriends, so a request started by that call reaches
        // dataRequestStarted and is counted.
        mFriendsController.addListener(this);
        // A null result means no request was started. The call-to-action text is then chosen by
        // whether the previous throttled request succeeded: no friends versus no network.
        FriendsRequest friends = mFriendsController.retrieveFriends();
        if (friends == null) {
            boolean success = mFriendsController.didPreviousThrottleSucceed();
            setCtaText(success);
        }
        User user = getEpicApplication().getCurrentUser();
        // With no current user no stored read starts, and the screen changes only through the
        // controller's callbacks.
        loadFriends(user);
    }

    /**
     * Reads the stored friends of the given user on a background thread, counting the read as
     * pending while it runs.
     */
    private void loadFriends(final User me) {
        if (null != me) {
            new AsyncTask<Void, Void, List<UserFriend>>() {
                @Override
                protected void onPreExecute() {
                    mActionBar.addDataRequest();
                    mPendingLoads++;
                }
    
                @Override
                protected List<UserFriend> doInBackground(Void... params) {
                    return UserFriend.getAllFriendsForUser(mContext, me);
                }
                
                @Override
                protected void onPostExecute(List<UserFriend> result) {
                    mActionBar.removeDataRequest();
                    // Keeps a list the controller already delivered, which is newer.
                    if (mReceivedList == null) mReceivedList = result;
                    mPendingLoads--;
                    updateView();
                }
            }.execute();
        }
    }

    /**
     * True selects the "no friends" message and false the "no network" one.
     */
    private void setCtaText(boolean networkSucceeded) {
        mCtaText.setText(networkSucceeded ? R.string.cta_no_friends : R.string.cta_no_network);
    }

    /**
     * Chooses between the call-to-action text and the friend pages. The current user is found in
     * the list because a list holding only that user counts as having no friends. Example: [me]
     * gives pos 0 and size 1, so the text is shown; [me, A] and [A, me] both show the pages.
     */
    private void updateView() {
        if(mReceivedList != null) {
            EpicApplication app = (EpicApplication)getApplication();
            String currentUserId = app.getCurrentUser().getId();
            int pos = -1;

            for(int x = 0; x <mReceivedList.size(); x++) {
                String friendUserId = mReceivedList.get(x).getFriend().getId();

                if(friendUserId.equals(currentUserId)) {
                    pos = x;
                    break;
                }
            }
            if(mReceivedList.isEmpty() || (pos == 0 && mReceivedList.size() == 1)) {
                // While a load is pending the views are left as they are, so an empty first result
                // does not hide pages that a later load may fill.
                if(mPendingLoads == 0) {
                    // They still need buddies
                    mCtaText.setVisibility(View.VISIBLE);
                    mNormalLayout.setVisibility(View.GONE);
                }
            } else {
                // It's cool, they have buddies
                mCtaText.setVisibility(View.GONE);
                mNormalLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // No list yet: the text is shown only once nothing is pending.
            if(mPendingLoads == 0) {
                mCtaText.setVisibility(View.VISIBLE);
                mNormalLayout.setVisibility(View.GONE);
            }
        }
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
        int len = mGroup.getChildCount();
        for (int i = 0; i < len; i++) {
            if (i == position) {
                ((RadioButton)mGroup.getChildAt(i)).setChecked(true);
                break;
            }
        }
        // The reporter is created on first use, because onCreate calls onPageSelected before any
        // other code needs it.
        if (null == mOmniture) {
            mOmniture = new OmnitureReporting(this);
        }
        // Positions 0 to 2 match the adapter's pages; any other position reports nothing.
        switch (position) {
        case 0:
            mOmniture.trackPage(getOmnitureAZArray());
            break;
        case 1:
            mOmniture.trackPage(getOmnitureOnMountainArray());
            break;
        case 2:
            mOmniture.trackPage(getOmnitureRankArray());
            break;
        }
    }
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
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
    
    
    private String[] getOmnitureRankArray() {
        String[] pages = {"Friends", "Rank"};
        return pages;
    }
    
    /**
     * The on-mountain path without the resort name. It is given to that page's fragment as its
     * reporting prefix.
     */
    private String[] getOmnitureOnMountainPrefixArray() {
        String[] pages = {"Friends", "On Mountain"};
        return pages;
    }
    
    /**
     * Adds the selected resort's name as a third part, or "All" when the saved resort id is 0.
     * Example: with id 0 this returns Friends, On Mountain, All.
     */
    private String[] getOmnitureOnMountainArray() {
        String[] pages = new String[3];
        pages[0] = "Friends";
        pages[1] = "On Mountain";
        String resortName = "All";
        int resortID = UserPrefs.getSelectedResortId(this);
        if (resortID != 0) {
            Resort resort = Resort.getById(this, resortID);
            resortName = resort.getName();   
        }
        pages[2] = resortName;
        return pages;
    }
    
    private String[] getOmnitureAZArray() {
        String[] pages = {"Friends", "A-Z"};
        return pages;
    }
    
    /**
     * Keeps the single fragment built for each of the three pages, so refreshFriends can reach
     * every page that exists.
     */
    private static class FriendsPagerAdapter extends FragmentPagerAdapter {
        private FriendGridFragment mAllFriendsFragment;
        private FriendGridFragment mOnMountainFragment;
        private FriendRankFragment mLeaderboardFragment;
        private Context mCtx;

        public FriendsPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mCtx = context;
        }

        /**
         * Asks each page already created to reload its friends; pages not yet created are skipped.
         */
        public void refreshFriends() {
            if (mAllFriendsFragment != null) {
                mAllFriendsFragment.updateFriends();
            }
            if (mOnMountainFragment != null) {
                mOnMountainFragment.updateFriends();
            }
            if(mLeaderboardFragment != null) {
                mLeaderboardFragment.updateFriends();
            }
        }
        
        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;
            switch(position) {
                case 0:
                    if (null == mAllFriendsFragment) {
                        mAllFriendsFragment = new FriendGridFragment();
                        // The context is cast to MyFriendsActivity, so this adapter must be built
                        // with that activity.
                        mAllFriendsFragment.setOmniturePrefix(OmnitureReporting.joinPages(((MyFriendsActivity)mCtx).getOmnitureAZArray()));
                    }
                    frag = mAllFriendsFragment;
                    break;
                case 1:
                    if (null == mOnMountainFragment) {
                        mOnMountainFragment = new FriendGridFragment();
                        Bundle args = new Bundle();
                        // The on-mountain page is the same grid fragment, told by this argument to
                        // filter by mountain.
                        args.putBoolean(FriendGridFragment.ARG_MOUNTAIN_FILTER, true);
                        mOnMountainFragment.setArguments(args);
                        mOnMountainFragment.setOmniturePrefix(OmnitureReporting.joinPages(((MyFriendsActivity)mCtx).getOmnitureOnMountainPrefixArray()));
                    }
                    frag = mOnMountainFragment;
                    break;
                case 2:
                    if (mLeaderboardFragment == null) {
                        mLeaderboardFragment = new FriendRankFragment();
                        mLeaderboardFragment.setOmniturePrefix(OmnitureReporting.joinPages(((MyFriendsActivity)mCtx).getOmnitureRankArray()));
                    }
                    frag = mLeaderboardFragment;
                    break;
            }
            
            return frag;
        }

        @Override
        public int getCount() {
            return 3;
        }

    }

    /**
     * The controller's list replaces any stored one and the pages are refreshed. The visible
     * layout is chosen later by updateView when the request finishes.
     */
    @Override
    public void listReceived(List<UserFriend> items) {
        mReceivedList = items;
        mAdapter.refreshFriends();
    }

    /**
     * Counts the request as pending and starts with the "no friends" text, so a success with an
     * empty list shows the right message.
     */
    @Override
    public void dataRequestStarted() {
        ++mPendingLoads;
        mActionBar.addDataRequest();
        setCtaText(true);
    }

    /**
     * A failure switches to the "no network" text. The request is still counted until
     * dataRequestFinished.
     */
    @Override
    public void dataRequestFailed() {
        setCtaText(false);
    }

    /**
     * Uncounts the request and then lets updateView choose between the text and the pages.
     */
    @Override
    public void dataRequestFinished() {
        --mPendingLoads;
        mActionBar.removeDataRequest();
        updateView();
    }
}
