/*
 * Header view that shows either today's stats at the user's current resort or their most recent
 * season stats in a 2x3 grid, with an empty-state message in place of the grid when there is no
 * data. init must be called after construction. It picks the mode from whether the user has a
 * current resort with a non-zero id, asks a StatsController to fetch, and draws from stored data
 * straight away. The owning fragment calls setNetworkPending and statsRequestDidFinish through the
 * listener, so the grid is redrawn from storage once the fetch ends. mNetworkStatsPending stops
 * the empty message appearing while a fetch runs.
 */
package com.obrenix.epicmix.dashboard;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.ResortDayStat;
import com.obrenix.epicmix.data.SeasonStats;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.controllers.StatsController;
import com.obrenix.epicmix.networking.requests.StatsRequest;
import com.obrenix.epicmix.networking.requests.listeners.StatsListener;
import com.obrenix.epicmix.utils.DateUtils;
import com.obrenix.epicmix.utils.OmnitureReporting;
import com.obrenix.epicmix.widgets.PromoDisplay;
import com.obrenix.epicmix.widgets.StatsGrid;

import java.util.List;

public class ActivityDashboardHeader extends LinearLayout {
    private TextView mStatsHeader;
    private Context mContext;
    private StatsGrid mStatsGrid;
    private PromoDisplay mPromoDisplay;
    private TextView mCtaView;
    private User mUser;
    private StatsListener mListener;
    /**
     * Set by init; decides which stored query statsRequestDidFinish reruns.
     */
    private boolean mIsUserOnMountain = false;
    private boolean mNetworkStatsPending = false;
    private int mPendingLoads = 0;

    public ActivityDashboardHeader(Context context, AttributeSet attrs, User currentUser, StatsListener listener) {
        super(context, attrs);

        mContext = context;
        mUser = currentUser;
        mListener = listener;
        // Set up header from XML file
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.activity_dashboard_fragment_header, this);

        mStatsHeader = (TextView) findViewById(R.id.dashboard_activity_stats_header);

        mStatsGrid = (StatsGrid) findViewById(R.id.dashboard_activity_stats_grid);
        // Two rows and three columns, matching the six cells filled in updateStatsGrid.
        mStatsGrid.initialize(context, 2, 3);

        mPromoDisplay = (PromoDisplay) findViewById(R.id.dashboard_activity_promo);
        mPromoDisplay.setOmniturePrefix(OmnitureReporting.joinPages(new String[]{"Dashboard", "Activity"}));

        mCtaView = (TextView) findViewById(R.id.cta_text);
    }

    public void init() {
        StatsController controller = new StatsController(mContext);
        // The listener is added before the retrieve calls, so start and finish events for this
        // request reach the fragment.
        controller.addListener(mListener);

        Resort currentResort = mUser.getCurrentResort();
        // A resort with id 0 is treated the same as having no resort.
        if (currentResort != null && currentResort.getId() != 0) {
            mIsUserOnMountain = true;
            StatsRequest returnedStats = controller.retrieveDayStats(mUser);

            // A null return means no request was sent; the previous throttled attempt picks the
            // text, with success giving the no-stats message and failure the no-network one.
            if(returnedStats == null) {
                boolean networkSuccess = controller.didPreviousDayThrottleSucceed(mUser);
                setCtaText(networkSuccess);
            }
            // Draws from stored data at once; statsRequestDidFinish redraws after the fetch.
            updateResortDayStats();
        } else {
            mIsUserOnMountain = false;
            StatsRequest returnedStats = controller.retrieveSeasonStats(mUser);
            if(returnedStats == null) {
                boolean networkSuccess = controller.didPreviousSeasonThrottleSucceed(mUser);
                setCtaText(networkSuccess);
            }
            updateSeasonStats();
        }
    }

    /**
     * Only the text changes; showCta and hideCta control visibility.
     */
    public void setCtaText(boolean networkSuccess) {
        int text;
        if(networkSuccess) {
            text = R.string.cta_no_season_stats;
        } else {
            text=R.string.cta_no_network;
        }
        mCtaView.setText(text);
    }

    public void statsRequestDidFinish() {
        if (mIsUserOnMountain) {
            updateResortDayStats();
        } else {
            updateSeasonStats();
        }
    }

    public void setNetworkPending(boolean isNetworkPending) {
        mNetworkStatsPending = isNetworkPending;
    }

    /**
     * Reads the stored stat for this user, their current resort and today off the main thread,
     * then fills the grid or shows the message.
     */
    private void updateResortDayStats() {
        new AsyncTask<Void, Void, ResortDayStat>() {

            @Override
            protected ResortDayStat doInBackground(Void... params) {
                return ResortDayStat.getByUserResortForToday(getContext(), mUser, mUser.getCurrentResort());
            }

            @Override
            protected void onPostExecute(ResortDayStat dayStat) {
                if (dayStat == null) {
                    // While a request is pending, missing data leaves the view as it is, so the
                    // message does not flash before the fetch returns.
                    if (!mNetworkStatsPending) {
                        showCta();
                    }
                } else {
                    hideCta();
                    String date = DateUtils.LONG_DATE_FORMAT.format(dayStat.getDate());
                    updateStatsGrid(date,
                                    mUser.getLevel(),
                                    dayStat.getPins(),
                                    dayStat.getPoints(),
                                    dayStat.getLifts(),
                                    dayStat.getPhotos(),
                                    dayStat.getVerticalFeet());
                }
            }
        }.execute();
    }

    /**
     * Reads the user's most recent stored season stats off the main thread and fills the grid or
     * shows the message.
     */
    private void updateSeasonStats() {
        new AsyncTask<Void, Void, SeasonStats>() {

            @Override
            protected SeasonStats doInBackground(Void... params) {
                return SeasonStats.getByMostRecentSeason(mContext, mUser);
            }

            @Override
            protected void onPostExecute(SeasonStats stat) {
                if (stat == null) {
                    if (!mNetworkStatsPending) {
                        showCta();
                    }
                } else {
                    hideCta();
                    // The header reads as the stats_season string, a space, then the season name.
                    String year = mContext.getString(R.string.stats_season) + " " + stat.getSeasonName();
                    // Each season value is narrowed by the int cast because the grid takes ints.
                    updateStatsGrid(year,
                                    mUser.getLevel(),
                                    (int) stat.getPins(),
                                    (int) stat.getPoints(),
                                    (int) stat.getLifts(),
                                    (int) stat.getPhotos(),
                                    (int) stat.getVerticalFeet());
                }
            }
        }.execute();
    }

    /**
     * The cells fill in a different order from the parameters: row 0 holds vertical, pins and
     * level; row 1 holds points, photos and lifts.
     */
    private void updateStatsGrid(String date, int level, int pins, int points, int lifts, int photos, int vertical) {
        mStatsHeader.setText(date);
        mStatsGrid.setCellText(0,0, R.string.stats_vert, vertical);
        mStatsGrid.setCellText(0,1, R.string.stats_pins, pins);
        mStatsGrid.setCellText(0,2, R.string.stats_level, level);

        mStatsGrid.setCellText(1,0, R.string.stats_points, points);
        mStatsGrid.setCellText(1,1, R.string.stats_photos, photos);
        mStatsGrid.setCellText(1,2, R.string.stats_lifts, lifts);

        mStatsHeader.setVisibility(View.VISIBLE);
        mStatsGrid.setVisibility(View.VISIBLE);
    }

    private void showCta() {
        mCtaView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the grid's layout space, unlike GONE, so the header does not change
        // height when the message is shown.
        mStatsGrid.setVisibility(View.INVISIBLE);
    }

    private void hideCta() {
        mCtaView.setVisibility(View.GONE);
        mStatsGrid.setVisibility(View.VISIBLE);
    }
}
