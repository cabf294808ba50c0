/*
 * Shows a user's activity tab: a list whose header holds a season stats grid and a call-to-action
 * (CTA) text, followed by the user's feed items. onCreateView asks the stats and feed controllers
 * to refresh, shows stored stats and feed at once on background threads, and applies their results
 * on the UI thread. Controller callbacks track loads in flight, with the mPendingFeedLoads counter
 * and the mPendingStatLoad flag, so the empty-state CTA appears only when nothing is still
 * loading, and each finished refresh rereads the stored data. The host activity must implement
 * OnUpdateUserSummary, which receives the first item of each non-empty feed load.
 */
package com.obrenix.epicmix.users;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.adapters.FeedAdapter;
import com.obrenix.epicmix.data.AssociatedFeedItem;
import com.obrenix.epicmix.data.FeedItem;
import com.obrenix.epicmix.data.LifetimeStats;
import com.obrenix.epicmix.data.ResortDayStat;
import com.obrenix.epicmix.data.SeasonStats;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.controllers.ActivityFeedController;
import com.obrenix.epicmix.networking.controllers.StatsController;
import com.obrenix.epicmix.networking.requests.ActivityFeedRequest;
import com.obrenix.epicmix.networking.requests.StatsRequest;
import com.obrenix.epicmix.networking.requests.listeners.ActivityFeedListener;
import com.obrenix.epicmix.networking.requests.listeners.StatsListener;
import com.obrenix.epicmix.widgets.StatsGrid;

import java.util.List;

public class UserActivitiesFragment extends UserProfileFragment implements StatsListener {

    /**
     * Callback that the host activity must implement; updateFeedView passes it the first item of
     * every non-empty feed load.
     */
    public interface OnUpdateUserSummary {
        public void updateUserSummary(FeedItem feedItem);
    }

    private ImageView mCtaDivider;

    private ListView mActivityList;
    private StatsGrid mStatsGrid;
    private FeedAdapter mFeedAdapter;
    private TextView mCtaText;
    private TextView mHeaderCtaText;
    private TextView mStatsHeader;

    private User mUser;
    private Context mContext;

    private OnUpdateUserSummary mSummaryListener;
    /**
     * Counts feed loads in flight, both local AsyncTask reads and controller network requests; the
     * empty-feed CTA is shown only when this is zero.
     */
    private int mPendingFeedLoads = 0;
    /**
     * True between the stats controller's dataRequestStarted and dataRequestFinished; while it is
     * set, finding no stored season leaves the header views unchanged.
     */
    private boolean mPendingStatLoad = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is checked at attach time, so a host that lacks the interface fails at once
            // with a message naming the activity.
            mSummaryListener = (OnUpdateUserSummary) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUpdateUserSummary");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        mUser = getUser();

        // Set up the header part of the list adapter
        View statsHeader = inflater.inflate(R.layout.user_activity_header, container, false);
        // A ListView header needs AbsListView.LayoutParams, so the inflated params are converted
        // while keeping their width and height.
        statsHeader.setLayoutParams(new AbsListView.LayoutParams(statsHeader.getLayoutParams()));
        // Disabled and non-focusable so the header cannot be selected or clicked like a feed row.
        statsHeader.setFocusable(false);
        statsHeader.setEnabled(false);
        statsHeader.setBackgroundColor(getResources().getColor(R.color.White));

        mStatsHeader = (TextView) statsHeader.findViewById(R.id.stats_header);
        mStatsGrid = (StatsGrid) statsHeader.findViewById(R.id.stats_grid);
        // Two rows by three columns, which matches the six cells that updateStats fills (rows 0 to
        // 1, columns 0 to 2).
        mStatsGrid.initialize(mContext, 2, 3);
        mHeaderCtaText = (TextView) statsHeader.findViewById(R.id.cta_text_header);
        mCtaDivider = (ImageView) statsHeader.findViewById(R.id.cta_divider);

        // Set up main part of feed
        View fragmentView = inflater.inflate(R.layout.user_activity, container, false);
        mActivityList = (ListView) fragmentView.findViewById(R.id.feed_list);
        // The header is added before setAdapter, which older Android versions require for
        // addHeaderView.
        mActivityList.addHeaderView(statsHeader);
        mFeedAdapter = new FeedAdapter(mContext, 0, mUser);
        mActivityList.setAdapter(mFeedAdapter);

        // Configure the CTA (call to action) in case data fails to load
        mCtaText = (TextView) fragmentView.findViewById(R.id.cta_text);

        // getStatsController registers this fragment as the listener, so the request started here
        // reports back through dataRequestStarted, dataRequestFailed and dataRequestFinished
        // below.
        StatsController statsController = getStatsController();
        StatsRequest statsRequest = statsController.retrieveSeasonStats(mUser);
        // No request was started, so the header CTA text depends on whether the previous throttled
        // stats request succeeded.
        if (statsRequest == null)
            setHeaderCtaText(statsController.didPreviousSeasonThrottleSucceed(mUser));
        // Runs whether or not a request started, so stored stats show at once; dataRequestFinished
        // calls it again after a refresh.
        updateStats();

        ActivityFeedController feedController = getActivityFeedController();
        ActivityFeedRequest feedRequest = feedController.refreshActivityFeed(ActivityFeedRequest.TYPE_USER, mUser);
        // A null request means no network request was started, so the CTA text is taken from the
        // previous throttled result.
        if (feedRequest == null)
            setCtaText(getActivityFeedController().didPreviousThrottleSucceed(ActivityFeedRequest.TYPE_USER, mUser));
        // Shows the stored feed now; mFeedListener.dataRequestFinished calls loadFeed again after
        // a refresh.
        loadFeed();

        return fragmentView;
    }

    /**
     *  Handle showing the cta text if there are no results.
     * @param networkSucceeded True if the network request succeeded.
     */
    private void setHeaderCtaText(boolean networkSucceeded) {
        // Show the cta text on no results
        if(networkSucceeded) {
            // this is replacing the text in the header, so set it by view instead of by id.
            mHeaderCtaText.setText(getString(R.string.cta_no_user_season_stats, getUser().getUserName()));
        } else {
            // we had a network error, tell the user here
            mHeaderCtaText.setText(R.string.cta_no_network);
        }
    }

    /**
     *  Handle showing the cta text if there are no results.
     * @param networkSucceeded True if the network request succeeded.
     */
    private void setCtaText(boolean networkSucceeded) {
        // getActivity can return null when a controller callback arrives after the fragment has
        // detached; the text is then left unchanged.
        Context context = getActivity();
        if (context != null) {
            // Show the cta text on no results
            if(networkSucceeded) {
                mCtaText.setText(context.getString(R.string.cta_no_user_activity, getUser().getUserName()));
            } else {
                // we had a network error, tell the user here
                mCtaText.setText(R.string.cta_no_network);
            }
        }
    }

    /**
     * A non-empty list hides the CTA, informs the host and replaces the adapter's items; a null or
     * empty list shows the CTA only when no load is pending. For example, if a stored read returns
     * empty while a network request is still running (count 1), the CTA stays hidden until the
     * reload that follows that request.
     */
    private void updateFeedView(List<AssociatedFeedItem> items) {

        // Make content changes that should be made no matter what status it loaded as
        if(items != null && !items.isEmpty()) {
            mCtaText.setVisibility(View.GONE);
            mCtaDivider.setVisibility(View.VISIBLE);
            mSummaryListener.updateUserSummary(items.get(0).getFeedItem());

            mFeedAdapter.setAssociatedFeedItems(items);
            mFeedAdapter.notifyDataSetChanged();
        } else if (mPendingFeedLoads == 0){
            mCtaText.setVisibility(View.VISIBLE);
            mCtaDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created on first use only, and the listener is added only at creation, so repeated calls
     * never register this fragment twice.
     */
    private StatsController mStatsController;
    private StatsController getStatsController() {
        if(mStatsController == null) {
            mStatsController = new StatsController(getActivity());
            mStatsController.addListener(this);
        }
        return mStatsController;
    }

    private ActivityFeedController mActivityFeedController;
    /**
     * mFeedListener is a field initializer, so it already exists when this first runs.
     */
    private ActivityFeedController getActivityFeedController() {
        if(mActivityFeedController == null) {
            mActivityFeedController = new ActivityFeedController(getActivity());
            mActivityFeedController.addListener(mFeedListener);
        }
        return mActivityFeedController;
    }

    /**
     * Reads the stored feed off the UI thread; onPreExecute and onPostExecute run on the UI
     * thread, so the counter and views are changed there.
     */
    private void loadFeed() {
        new AsyncTask<Void, Void, List<AssociatedFeedItem>>() {

            @Override
            protected void onPreExecute() {
                notifyDataRequestStarted();
                // Counted before the read starts, so an empty result from another load does not
                // show the CTA while this one is still running.
                mPendingFeedLoads++;
            }

            @Override
            protected List<AssociatedFeedItem> doInBackground(Void... params) {
                ActivityFeedController feedController = getActivityFeedController();
                return feedController.getActivityFeed(ActivityFeedRequest.TYPE_USER, mUser);
            }

            @Override
            protected void onPostExecute(List<AssociatedFeedItem> items) {
                notifyDataRequestFinished();
                // Decremented before updateFeedView, so an empty result from the last pending load
                // can show the CTA.
                mPendingFeedLoads--;
                updateFeedView(items);
            }
        }.execute();
    }

    /**
     *  Loop through stats displays and update them as data is loaded.
     */
    private void updateStats() {

        // Created on the calling UI thread, so runnables posted to it run there.
        final Handler handler = new Handler();
        new Thread() {
            public void run() {
                User user = getUser();
                // With no user set, the thread ends without touching any view.
                if (user == null) {
                    return;
                }
                final SeasonStats mostRecentSeasonStats = SeasonStats.getByMostRecentSeason(getActivity(), user);
                // The stats reply saves the user's level, so it is read from the stored user.
                final User storedUser = User.getById(getActivity(), user.getId());
                // We can't edit the UI from anything but the UI thread.
                handler.post(new Runnable() {
                    public void run() {
                        // No stored season: if no stats request is pending, the header CTA is
                        // shown, and the grid is made INVISIBLE so it keeps its space in the
                        // layout.
                        if (mostRecentSeasonStats == null) {
                            if (!mPendingStatLoad) {
                                mHeaderCtaText.setVisibility(View.VISIBLE);
                                mStatsHeader.setVisibility(View.GONE);
                                mStatsGrid.setVisibility(View.INVISIBLE);
                            }
                        } else {

                            mStatsHeader.setText(mContext.getString(R.string.stats_season)
                                        + " " + mostRecentSeasonStats.getSeasonName());
                            // Arguments are row, column, label and value; the six calls fill the
                            // two-by-three grid.
                            mStatsGrid.setCellText(0,0, R.string.stats_vert, mostRecentSeasonStats.getVerticalFeet());
                            mStatsGrid.setCellText(0,1, R.string.stats_pins, mostRecentSeasonStats.getPins());
                            // Level comes from the stored user record, read by id on the
                            // background thread, rather than from the season stats.
                            mStatsGrid.setCellText(0,2, R.string.stats_level, storedUser.getLevel());
                            mStatsGrid.setCellText(1,0, R.string.stats_points, mostRecentSeasonStats.getPoints());
                            mStatsGrid.setCellText(1,1, R.string.stats_photos, mostRecentSeasonStats.getPhotos());
                            mStatsGrid.setCellText(1,2, R.string.stats_lifts, mostRecentSeasonStats.getLifts());
                            mStatsHeader.setVisibility(View.VISIBLE);
                            mStatsGrid.setVisibility(View.VISIBLE);
                            mHeaderCtaText.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * These payloads are ignored; stored stats are reread in updateStats when dataRequestFinished
     * fires.
     */
    @Override
    public void seasonStatsReceived(List<SeasonStats> seasonStats) { }

    @Override
    public void dayStatsReceived(List<ResortDayStat> dayStats) { }

    @Override
    public void lifetimeStatsReceived(LifetimeStats lifetimeStats) { }

    /**
     * A separate object, so feed callbacks are kept apart from the stats callbacks of the same
     * names that the fragment itself implements.
     */
    private ActivityFeedListener mFeedListener = new ActivityFeedListener() {

        @Override
        public void listReceived(int type) {

        }

        @Override
        public void dataRequestStarted() {
            // The network request counts as pending, so a stored read that returns empty meanwhile
            // does not show the CTA; the text is set to the no-activity message, and
            // updateFeedView still decides whether it is visible.
            mPendingFeedLoads++;
            notifyDataRequestStarted();
            setCtaText(true);
        }

        @Override
        public void dataRequestFailed() {
            // show network error
            setCtaText(false);
        }

        @Override
        public void dataRequestFinished() {
            // Decremented before loadFeed, which increments again in onPreExecute: for example 1
            // goes to 0, then to 1 during the reload, then back to 0 before updateFeedView, which
            // then shows the CTA if the feed is still empty.
            mPendingFeedLoads--;
            notifyDataRequestFinished();
            loadFeed();
        }
    };


    @Override
    public void dataRequestStarted() {
        // While this is set, updateStats does not show the empty-stats CTA for a season that may
        // be about to arrive.
        mPendingStatLoad = true;
        notifyDataRequestStarted();
        setHeaderCtaText(true);
    }

    @Override
    public void dataRequestFailed() {
        //show network error
        setHeaderCtaText(false);
    }

    @Override
    public void dataRequestFinished() {
        // Cleared before updateStats, so the reread can show the CTA if there is still no stored
        // season.
        mPendingStatLoad = false;
        notifyDataRequestFinished();
        updateStats();
    }
}
