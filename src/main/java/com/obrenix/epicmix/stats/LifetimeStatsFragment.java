/*
 * Shows the current user's lifetime statistics as a fixed list of eight rows, or a call-to-action
 * text when there is nothing to show. onCreateView wires the list to a StatsAdapter, registers
 * with the stats controller and starts a worker thread that loads the stored LifetimeStats for the
 * user. The result is posted back through a Handler to lifetimeStatsReceived, which fills the
 * adapter, and then to determineCta. determineCta chooses between the list and the call to action
 * from the adapter's row count, and it runs again whenever dataRequestFinished fires.
 */
package com.obrenix.epicmix.stats;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.data.LifetimeStats;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.widgets.FormattedNumberTextView;

/**
 * A fragment that displays lifetime/historical statistics for the current user.
 * 
 */
public class LifetimeStatsFragment extends StatsFragment {

  /**
   * Row count used when stats are present; the INDEX_ constants below are the row positions 0 to
   * 7, and getView depends on them matching this count.
   */
  private static final int STAT_COUNT = 8;
  private static final int INDEX_VERT = 0;
  private static final int INDEX_POINTS = 1;
  private static final int INDEX_PINS = 2;
  private static final int INDEX_LIFTS = 3;
  private static final int INDEX_PHOTOS = 4;
  private static final int INDEX_DAYS = 5;
  private static final int INDEX_MOUNTAINS = 6;
  private static final int INDEX_MOST_VISITED = 7;

  private StatsAdapter mStatsAdapter;
  /** The list view where the stats are displayed */
  private ListView mStatsList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Captured as final so the worker thread can use it; it is read on the calling thread
		// before the thread starts.
		final Context context = getActivity();
    View view = inflater.inflate(R.layout.stats_lifetime_fragment, container, false);
    mStatsList = (ListView) view.findViewById(R.id.stats_list);
    mStatsAdapter = new StatsAdapter(context);
    mStatsList.setAdapter(mStatsAdapter);
    // mNormalView and mCtaView come from StatsFragment; the list is the view swapped with the call
    // to action.
    mNormalView = mStatsList;

    mCtaView = (TextView) view.findViewById(R.id.cta_text);
    mCtaView.setText(R.string.cta_no_stats);

		getStatsController().addListener(this);
		// With no lifetime stats in the controller, the call-to-action text depends on the
		// previous throttled request: a success means there are no stats, otherwise it reports no
		// network.
		if (getStatsController().retrieveLifetimeStats() == null) {
			if (getStatsController().didPreviousLifetimeThrottleSucceed(null))
				mCtaView.setText(R.string.cta_no_stats);
			else
				mCtaView.setText(R.string.cta_no_network);
		}
		// The Handler is created here on the thread running onCreateView, so posted work comes
		// back to that thread's looper and can touch the views.
		final Handler handler = new Handler();
		new Thread() {
			public void run() {
				final User user = getUser();
				// With no user nothing is posted, so neither lifetimeStatsReceived nor
				// determineCta runs from this load.
				if (user != null) {
					final LifetimeStats stats = LifetimeStats.getByUser(context, user);
					handler.post(new Runnable() {
						public void run() {
							lifetimeStatsReceived(stats);
							// Runs after lifetimeStatsReceived so the adapter count it reads
							// already reflects the loaded stats.
							determineCta();
						}
					});
				}
			}
		}.start();
		return view;	}
	
	/**
	 * Determines whether the list should be hidden and a call to action displayed instead.
	 */
	private synchronized void determineCta() {
	  // While a network request is pending the current view is left alone; dataRequestFinished
	  // calls this again once it ends.
	  if (mPendingNetwork == false) {
	    if (mStatsAdapter.getCount() > 0) {
	      hideCta();
	    } else {
	      showCta();
	    }
	  }
	}

	@Override
	public void dataRequestFinished() {
	  super.dataRequestFinished();
	  determineCta();
	}
	
	@Override
	public void lifetimeStatsReceived(LifetimeStats stats) {
	  // Null stats or stats with no activity leave the adapter unchanged, so its count stays 0 and
	  // determineCta shows the call to action.
	  if (stats != null && !stats.hasNoActivity()) {
	    mStatsAdapter.setStats(stats);
	    mStatsAdapter.notifyDataSetChanged();
	    updateLevel();
	  }
	}
  
  /**
  * A custom adapter used to populate the stats listview
  */
  static private class StatsAdapter extends BaseAdapter {
    /** The application context */
    private Context mContext;
    /** The lifetime stats for the user this is related to */
    private LifetimeStats mStats;
    
    /**
     * Constructor for StatsAdapter
     * @param context the context of the activity that we are a part of
     */
    StatsAdapter(Context context) {
      // The application context outlives the activity, so the adapter does not keep the activity
      // itself.
      mContext = context.getApplicationContext();
    }
    
    /**
     * Sets the stats object that we will use as a data source
     * @param stats the stats object for the user this is related to.
     */
    public void setStats(LifetimeStats stats) {
      mStats = stats;
    }
    
    @Override
    public int getCount() {
      // Zero rows until setStats is given stats, then always STAT_COUNT, which is what
      // determineCta tests.
      return mStats == null ? 0 : STAT_COUNT;
    }
    
    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    /**
     * Every row is display only and cannot be selected or clicked.
     */
    @Override
    public boolean isEnabled(int position) {
      return false;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      StatsListViewHolder viewHolder;
      // A recycled row already carries its holder in its tag, so the child lookups happen only
      // once per inflated row.
      if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.stats_list_item, parent, false);
            viewHolder = new StatsListViewHolder();
            viewHolder.label = (TextView) convertView.findViewById(R.id.stats_label);
            viewHolder.value = (FormattedNumberTextView) convertView.findViewById(R.id.stats_value);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.mountain_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (StatsListViewHolder) convertView.getTag();
        }
      
      // Defaults: -1 marks "no number", and a null icon clears any logo left on a recycled row.
      String label = "";
      long value = -1;
      Drawable icon = null;
      switch (position) {
      case INDEX_VERT:
        label = mContext.getResources().getString(R.string.stats_list_vert);
        value = mStats.getVerticalFeet();
        break;
      case INDEX_POINTS:
        label = mContext.getResources().getString(R.string.stats_list_points);
        value = mStats.getPoints();
        break;
      case INDEX_PINS:
        label = mContext.getResources().getString(R.string.stats_list_pins);
        value = mStats.getPins();
        break;
      case INDEX_LIFTS:
        label = mContext.getResources().getString(R.string.stats_list_lifts);
        value = mStats.getLifts();
        break;
      case INDEX_PHOTOS:
        label = mContext.getResources().getString(R.string.stats_list_photos);
        value = mStats.getPhotos();
        break;
      case INDEX_DAYS:
        label = mContext.getResources().getString(R.string.stats_list_days);
        value = mStats.getDaysOnMountain();
        break;
      case INDEX_MOUNTAINS:
        label = mContext.getResources().getString(R.string.stats_list_mountains);
        value = mStats.getMountainsVisited();
        break;
      // The only row with an icon and no number; value stays -1, so, for example, position 7 shows
      // the label, blank value text and the resort logo, or no image if there is no most-visited
      // resort.
      case INDEX_MOST_VISITED:
        label = mContext.getResources().getString(R.string.stats_list_most_visited);
        Resort mostVisited = mStats.getMostVisitedMountain();
        if (mostVisited == null) {
          icon = null;
        } else {
          icon = Resort.getStatsLogo(mContext, mostVisited.getId());
        }
        break;
      }
      
      viewHolder.label.setText(label);
      // The -1 sentinel leaves the value text empty instead of formatting a number.
      if (value == -1) {
        viewHolder.value.setText("");
      } else {
        viewHolder.value.setNumberText(value);
      }
      viewHolder.icon.setImageDrawable(icon);
      
      return convertView;
    }
    
    /**
     * Static view holder for views in the listitem.
     *
     */
    private static class StatsListViewHolder {
      private TextView label;
      private FormattedNumberTextView value;
      private ImageView icon;
    }
    
  }
}
