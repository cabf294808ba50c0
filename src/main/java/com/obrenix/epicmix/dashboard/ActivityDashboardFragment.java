/*
 * Shows an activity feed filtered by a Me/Friends/Family segmented control, with a stats header
 * view added above the list. On each resume or filter change the list is cleared, the controller
 * is asked to refresh the chosen feed type, and a background task loads the stored feed for that
 * type. When the controller later reports a list through listReceived, the feed is loaded again,
 * but only if that type is still selected. mPendingLoads counts background loads and controller
 * requests, so the empty-state message appears only once nothing is pending and the adapter is
 * empty.
 */
package com.obrenix.epicmix.dashboard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.LoadDataFragment;
import com.obrenix.epicmix.adapters.FeedAdapter;
import com.obrenix.epicmix.data.AssociatedFeedItem;
import com.obrenix.epicmix.data.LifetimeStats;
import com.obrenix.epicmix.data.ResortDayStat;
import com.obrenix.epicmix.data.SeasonStats;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.controllers.ActivityFeedController;
import com.obrenix.epicmix.networking.requests.ActivityFeedRequest;
import com.obrenix.epicmix.networking.requests.listeners.ActivityFeedListener;
import com.obrenix.epicmix.networking.requests.listeners.StatsListener;
import com.obrenix.epicmix.utils.OmnitureReporting;
import com.obrenix.epicmix.widgets.SegmentedButton;

import java.util.List;

public class ActivityDashboardFragment extends LoadDataFragment implements ActivityFeedListener, RadioGroup.OnCheckedChangeListener {
    private FeedAdapter mFeedAdapter;
    ActivityFeedController mActivityController;
    private User mUser;
    private TextView mCtaView;
    private ListView mFeedList;
    private RadioGroup mGroup;
    /**
     * Raised by each background load start and each controller request start, lowered when each
     * ends; updateViewForCta shows the empty message only when this is back to zero.
     */
    private int mPendingLoads = 0;
    private int mCheckedRadio = -1;
    private ActivityDashboardHeader mDashboardActivityHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        Context context = getActivity();

        mUser = ((EpicApplication) context.getApplicationContext()).getCurrentUser();

        View view = inflater.inflate(R.layout.activity_dashboard_fragment, container, false);
        mCtaView = (TextView) view.findViewById(R.id.cta_text);
        mFeedList = (ListView) view.findViewById(R.id.feed_list);

        // Set up feed header
        mFeedAdapter = new FeedAdapter(context, 0, mUser);
        // The header's stats controller reports request progress through mHeaderListener; that
        // field initializer has already run by the time onCreateView executes, so the listener
        // passed here is non-null.
        mDashboardActivityHeader = new ActivityDashboardHeader(context, null, mUser, mHeaderListener);
        mDashboardActivityHeader.init();
        mFeedList.addHeaderView(mDashboardActivityHeader);
        mFeedList.setAdapter(mFeedAdapter);

        mActivityController = new ActivityFeedController(context);

        mGroup = (RadioGroup) mDashboardActivityHeader.findViewById(R.id.page_switcher);

        // Activate 'Me' filter tab initially
        SegmentedButton me = (SegmentedButton) mDashboardActivityHeader.findViewById(R.id.dashboard_filter_me);
        // The filter is checked before the listener is attached, so this initial selection starts
        // no request; the first request comes from onResume.
        me.setChecked(true);

        mGroup.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the feed for whichever filter is checked each time the fragment resumes.
        requestActivityFeed(mGroup.getCheckedRadioButtonId());
    }

    /**
     * Reads the stored feed on a background thread; the result is applied only if its type is
     * still selected.
     */
    private void loadFeed(final int type) {
        new AsyncTask<Void, Void, List<AssociatedFeedItem>>() {

            @Override
            protected void onPreExecute() {
                notifyDataRequestStarted();
                mPendingLoads++;
            }

            @Override
            protected List<AssociatedFeedItem> doInBackground(Void... params) {
                return mActivityController.getActivityFeed(type, mUser);
            }

            @Override
            protected void onPostExecute(List<AssociatedFeedItem> feed) {
                notifyDataRequestFinished();

                // For example, if the user switches from Me to Friends while the Me load runs,
                // typeIsChecked(TYPE_USER) is false when it finishes and the Friends list is left
                // untouched.
                if(typeIsChecked(type)) {
                    mFeedAdapter.setAssociatedFeedItems(feed);
                }
                // Lowered whether or not the result was applied, keeping the counter balanced with
                // onPreExecute.
                mPendingLoads--;
                updateViewForCta();
            }
        }.execute();
    }

    /**
     * Relays the header's stats request events to the header itself. The pending flag stops the
     * header showing its own empty message mid-request, and on finish the header redraws its stats
     * from stored data.
     */
    private StatsListener mHeaderListener = new StatsListener() {
        @Override
        public void dataRequestStarted() {
            notifyDataRequestStarted();
            mDashboardActivityHeader.setNetworkPending(true);
            mDashboardActivityHeader.setCtaText(true);
        }

        @Override
        public void dataRequestFailed() {
            mDashboardActivityHeader.setCtaText(false);
        }

        @Override
        public void dataRequestFinished() {
            notifyDataRequestFinished();
            mDashboardActivityHeader.setNetworkPending(false);
            mDashboardActivityHeader.statsRequestDidFinish();
        }

        @Override
        public void seasonStatsReceived(List<SeasonStats> seasons) { }

        @Override
        public void lifetimeStatsReceived(LifetimeStats lifetime) { }

        @Override
        public void dayStatsReceived(List<ResortDayStat> dayStats) { }
    };

    private void showCta() {
        mCtaView.setVisibility(View.VISIBLE);
    }

    private void hideCta() {
        mCtaView.setVisibility(View.GONE);
    }

    /**
     * A non-empty list always hides the message; an empty list shows it only when no load is
     * pending, otherwise visibility is left as it is.
     */
    private void updateViewForCta() {
        if (mFeedAdapter.getCount() > 0) {
            hideCta();
        } else if (mPendingLoads == 0) {
            showCta();
        }
    }

    @Override
    public void listReceived(int type) {
        if(typeIsChecked(type)) {
            loadFeed(type);
        }
    }

    /**
     * Maps a request type to its filter button; any other type returns false.
     */
    public Boolean typeIsChecked(int type) {
        int checkedID = mGroup.getCheckedRadioButtonId();
        if(type == ActivityFeedRequest.TYPE_FRIENDS) {
            if(checkedID == R.id.dashboard_filter_friends) return true;
            else return false;
        } else if(type == ActivityFeedRequest.TYPE_FAMILY) {
            if(checkedID == R.id.dashboard_filter_family) return true;
            else return false;
        } else if(type == ActivityFeedRequest.TYPE_USER) {
            if(checkedID == R.id.dashboard_filter_me) return true;
            else return false;
        }
        return false;
    }

    @Override
    public void dataRequestStarted() {
        // Counts the controller's request as pending so the empty message waits for it.
        mPendingLoads++;
        notifyDataRequestStarted();
    }

    @Override
    public void dataRequestFailed() {
        // Only the text changes; updateViewForCta decides whether it is shown.
        mCtaView.setText(R.string.cta_no_network);
    }

    @Override
    public void dataRequestFinished() {
        mPendingLoads--;
        updateViewForCta();
        notifyDataRequestFinished();
    }

    /**
     * Sets the filter-specific empty message first, so the network message below can replace it.
     */
    private void requestActivityFeed(int checkedId) {
        mActivityController.addListener(this);
        mFeedAdapter.clear();
        hideCta();

        String parameter;
        int type;
        switch (checkedId) {
            case R.id.dashboard_filter_friends:
                type = ActivityFeedRequest.TYPE_FRIENDS;
                parameter = "Friends";
                mCtaView.setText(R.string.cta_no_friends_activity);
                break;
            case R.id.dashboard_filter_family:
                type = ActivityFeedRequest.TYPE_FAMILY;
                parameter = "Family";
                mCtaView.setText(R.string.cta_no_family_activity);
                break;
            case R.id.dashboard_filter_me:
            // Any unrecognised id falls back to the Me feed.
            default:
                type = ActivityFeedRequest.TYPE_USER;
                parameter = "Me";
                mCtaView.setText(R.string.cta_no_activity);
                break;
        }
        ActivityFeedRequest returnedFeed = mActivityController.refreshActivityFeed(type, mUser);
        // A null return means no new request was sent; the network message is used only if the
        // previous throttled attempt also failed, otherwise the filter message stays.
        if(returnedFeed ==null && !mActivityController.didPreviousThrottleSucceed(type, mUser)) {
            mCtaView.setText(R.string.cta_no_network);
        }

        // Loads stored items immediately, regardless of the refresh, so cached activity appears
        // while any refresh is still running.
        loadFeed(type);

        OmnitureReporting omniture = new OmnitureReporting(getActivity());
        String[] pages = getOmnitureActivityTypeArray(parameter);

        // The adapter gets the same page path that is tracked, for example Dashboard, Activity,
        // Friends.
        mFeedAdapter.setOmniturePrefix(OmnitureReporting.joinPages(pages));

        omniture.trackPage(pages);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (mCheckedRadio == -1) {
            mCheckedRadio = checkedId;
        }

        mFeedAdapter.clear();
        requestActivityFeed(checkedId);
        updateViewForCta();
    }

    private String[] getOmnitureActivityTypeArray(String parameter) {

        return new String[] {
                "Dashboard",
                "Activity",
                parameter
            };
    }
}
