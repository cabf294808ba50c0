/*
 * Base for stats screens: it gets the user and the level callback from the host activity, creates
 * a StatsController on first use, and toggles between a subclass's normal view and its
 * call-to-action text. As a StatsListener it records whether a network request is pending and sets
 * the CTA text on failure, leaving the data callbacks empty for subclasses to override.
 */
package com.obrenix.epicmix.stats;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.LoadDataFragment;
import com.obrenix.epicmix.data.LifetimeStats;
import com.obrenix.epicmix.data.ResortDayStat;
import com.obrenix.epicmix.data.SeasonStats;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.controllers.StatsController;
import com.obrenix.epicmix.networking.requests.listeners.StatsListener;

import java.util.List;

public class StatsFragment extends LoadDataFragment implements StatsListener {
    /* container Activity must implement this interface */
    public interface OnUserDataListener {
        public User requestUser();
        public void onUpdateLevel();
    }

    /**
     * Subclasses assign these in onCreateView; until then showCta and hideCta do nothing.
     */
    protected View mNormalView;
    protected TextView mCtaView;
    /**
     * True between dataRequestStarted and dataRequestFinished; SeasonStatsFragment skips CTA
     * toggling while it is set.
     */
    protected boolean mPendingNetwork = false;

    private StatsController mStatsController;
    private OnUserDataListener mUserDataListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mUserDataListener = (OnUserDataListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUpdateLevelListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The controller is dropped with the view, so the next onCreateView gets a fresh one for
        // the current activity.
        mStatsController = null;
    }

    protected User getUser() {
        // Valid only after onAttach has set the listener; SeasonStatsFragment calls this from a
        // worker thread.
        return mUserDataListener.requestUser();
    }

    protected StatsController getStatsController() {
        if (mStatsController == null) {
            mStatsController = new StatsController(getActivity());
        }
        return mStatsController;
    }

    protected void updateLevel() {
        mUserDataListener.onUpdateLevel();
    }

    protected void showCta() {
        if (null != mCtaView && null != mNormalView) {
            mCtaView.setVisibility(View.VISIBLE);
            mNormalView.setVisibility(View.GONE);
        }
    }

    protected void hideCta() {
        if (null != mCtaView && null != mNormalView) {
            mCtaView.setVisibility(View.GONE);
            mNormalView.setVisibility(View.VISIBLE);
        }
    }

    //region StatsListener

    @Override
    public void lifetimeStatsReceived(LifetimeStats stats) {

    }

    @Override
    public void dayStatsReceived(List<ResortDayStat> stats) {

    }

    @Override
    public void seasonStatsReceived(List<SeasonStats> stats) {

    }

    @Override
    public void dataRequestStarted() {
        mPendingNetwork = true;
        notifyDataRequestStarted();
    }

    @Override
    public void dataRequestFailed() {
        // mPendingNetwork is left unchanged here; only dataRequestFinished clears it.
        if (null != mCtaView) {
            mCtaView.setText(R.string.cta_no_network);
        }
    }

    @Override
    public void dataRequestFinished() {
        mPendingNetwork = false;
        notifyDataRequestFinished();
    }

    //endregion
}
