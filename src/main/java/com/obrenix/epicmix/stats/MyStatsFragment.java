/*
 * Shows one user's per-day resort stats as a pageable bar graph in a list header, with number
 * labels for the selected day and a list below that switches between that day's pins and photos.
 * onCreateView builds the header and list, and onResume registers with the stats controller, loads
 * stats on a background thread and starts a pin refresh. The graph adapter holds the selected
 * position, and every display method reads the selected day from it. Choosing a bar, or the
 * default last bar, runs updateStatDisplay, which refreshes the labels and logo and rebuilds the
 * pin and photo lists. Network callbacks do not use their delivered lists; they re-run the display
 * methods, which look the data up again for the selected day.
 */
package com.obrenix.epicmix.stats;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.adapters.PhotoAdapter;
import com.obrenix.epicmix.adapters.PinAdapter;
import com.obrenix.epicmix.data.Photo;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.ResortDayStat;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.data.UserPin;
import com.obrenix.epicmix.graphics.Bar;
import com.obrenix.epicmix.graphics.BarGraph;
import com.obrenix.epicmix.graphics.BaseGraphAdapter;
import com.obrenix.epicmix.graphics.GraphLabelDrawable;
import com.obrenix.epicmix.networking.Page;
import com.obrenix.epicmix.networking.controllers.PhotosController;
import com.obrenix.epicmix.networking.controllers.UserPinsController;
import com.obrenix.epicmix.networking.requests.listeners.PagedListListener;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;
import com.obrenix.epicmix.utils.DateUtils;
import com.obrenix.epicmix.widgets.FormattedNumberTextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own RadioGroup listener so that the pins and photos toggle can swap the list's
 * adapter.
 */
public class MyStatsFragment extends StatsFragment implements RadioGroup.OnCheckedChangeListener {

    private PinAdapter mPinAdapter;
    
    private PhotoAdapter mPhotoAdapter;
    
    private FormattedNumberTextView mVertLabel;
    
    private FormattedNumberTextView mPinsLabel;
    
    private FormattedNumberTextView mLiftsLabel;
    
    private FormattedNumberTextView mPhotosLabel;
    
    private FormattedNumberTextView mDayPointsLabel;
    
    private ListView mPinList;
    
    private ImageView mMountainLogo;
    
    private BarGraph mGraph;

    /**
     * The one source of the selected day for every display method below; its selection is -1 until
     * a bar is picked.
     */
    private StatsGraphAdapter mStatsGraphAdapter;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        View header = inflater.inflate(R.layout.stats_my_fragment_header, container, false);
        // The header becomes a ListView header, and ListView children need
        // AbsListView.LayoutParams, so the inflated params are wrapped to keep their size.
        header.setLayoutParams(new AbsListView.LayoutParams(header.getLayoutParams()));
        
        mVertLabel = (FormattedNumberTextView) header.findViewById(R.id.stats_vert);
        mPinsLabel = (FormattedNumberTextView) header.findViewById(R.id.stats_pins);
        mPhotosLabel = (FormattedNumberTextView) header.findViewById(R.id.stats_photos);
        mLiftsLabel = (FormattedNumberTextView) header.findViewById(R.id.stats_lifts);
        mDayPointsLabel = (FormattedNumberTextView) header.findViewById(R.id.stats_points);
        
        mMountainLogo = (ImageView) header.findViewById(R.id.stats_mountain);
        mGraph = (BarGraph) header.findViewById(R.id.stats_graph);
        
        // Passes 0 as the resource id because this adapter inflates its own bar and label views in
        // getView and getLabelView.
        mStatsGraphAdapter = new StatsGraphAdapter(context, 0);
        mGraph.setAdapter(mStatsGraphAdapter);
        
        mGraph.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> graph, View bar, int position, long id) {
                // Stores the position, then notifies so that bars and labels redraw their
                // highlight through isSelected, and finally refreshes the numbers for the new day.
                mStatsGraphAdapter.setSelected(position);
                mStatsGraphAdapter.notifyDataSetChanged();
                updateStatDisplay();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> graph) {
                // With -1 the adapter treats the last item as selected, so clearing the selection
                // falls back to the last day rather than showing nothing.
                mStatsGraphAdapter.setSelected(-1);
                mStatsGraphAdapter.notifyDataSetChanged();
                updateStatDisplay();
            }
            
        });
        
        header.findViewById(R.id.prev_button).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                mGraph.prevPage();
            }
        });
        
        header.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                mGraph.nextPage();
            }
        });
        
        
        View view = inflater.inflate(R.layout.stats_my_fragment, container, false);
        mPinList = (ListView) view.findViewById(R.id.pin_grid);
        
        // The header is added before any adapter is set; the check() call below sets the first
        // adapter, and older ListView versions reject headers added after setAdapter.
        mPinList.addHeaderView(header);
        mPinAdapter = new PinAdapter(context, R.layout.pin_grid_item, true, true);
        mPhotoAdapter = new PhotoAdapter(context, true);
        
        RadioGroup listSelector = (RadioGroup) header.findViewById(R.id.list_switcher);
        listSelector.setOnCheckedChangeListener(this);
        // Must follow the listener registration: this check fires onCheckedChanged, which puts
        // mPinAdapter on the list.
        listSelector.check(R.id.stats_list_pins);
        
        mNormalView = mPinList;
        mCtaView =  (TextView)view.findViewById(R.id.cta_text);
        return view;
    }
	

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment so that the dataRequestStarted and dataRequestFinished overrides
        // at the end are called.
        getStatsController().addListener(this);
        
		// With no stats at all, picks the message to show: a successful throttle check means the
		// season simply has no stats, otherwise the network is blamed.
		if(getStatsController().retrieveDayStats() == null){
        	if(getStatsController().didPreviousDayThrottleSucceed(null))
        	{
        		mCtaView.setText(R.string.cta_no_season_stats);
        	}else
        	{
        		mCtaView.setText(R.string.cta_no_network);
        	}
        }
        updateStats();
        
        UserPinsController controller = new UserPinsController(getActivity());
        controller.addListener(mPinsListener);
        controller.refreshPins(getUser());
        // Usually does nothing here, because updateStats fills the graph asynchronously and no day
        // is selected yet; updateStatDisplay calls updatePhotos again once stats arrive.
        updatePhotos();
    }
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the adapter changes; the header with the graph stays on the same ListView.
        switch (checkedId) {
        case R.id.stats_list_pins:
            mPinList.setAdapter(mPinAdapter);
            break;
            
        case R.id.stats_list_photos:
            mPinList.setAdapter(mPhotoAdapter);
            break;
        }
    }
    
    /**
     * Rebuilds the pin list from a lookup for the selected day's date and resort, or empties it
     * when the graph has no items. The getActivity check skips the work once the fragment is
     * detached.
     */
    private void updatePinsDisplay() {
        Context context = getActivity();
        if (context != null) {
            ResortDayStat stat = mStatsGraphAdapter.getSelected();
            if (stat == null) {
                mPinAdapter.clear();
                mPinAdapter.notifyDataSetChanged();
            } else {
                List<UserPin> pins = UserPin.getByDateResort(context, getUser(), stat.getDate(), stat.getResort());
                mPinAdapter.setAwardedPins(pins);
            }
        }
    }
    
    /**
     * Starts a photo request for the selected day only. Its result arrives through mPhotoListener,
     * which calls updatePhotosDisplay.
     */
    private void updatePhotos() {
    	if(getActivity() != null)
    	{
	        ResortDayStat stat = mStatsGraphAdapter.getSelected();
	        if(stat != null)
	        {
		        PhotosController controller = new PhotosController(getActivity());
		        controller.addListener(mPhotoListener);
		        controller.refreshPhotos(stat);
	        }
    	}
    }
    
    /**
     * Same pattern as updatePinsDisplay, but for photos of the selected ResortDayStat.
     */
    private void updatePhotosDisplay() {
        Context context = getActivity();
        if (context != null) {
            ResortDayStat stat = mStatsGraphAdapter.getSelected();
            if (stat == null) {
                mPhotoAdapter.clear();
                mPhotoAdapter.notifyDataSetChanged();
            } else {
                List<Photo> photos = Photo.getByResortDayStat(context, stat);
                mPhotoAdapter.setPhotos(photos);
            }
        }
    }
    
    /**
     * The Handler binds to the calling thread's Looper, so this must be called from the main
     * thread. Stats are read on a new thread, and all view and adapter changes are posted back to
     * that Handler. synchronized only covers starting the thread.
     */
    private synchronized void updateStats() {
        final Handler handler = new Handler();
        new Thread() {
            
            @Override
            public void run() {
                final User user = getUser();
                if (user != null) {
                    // With no user nothing is posted, so the graph keeps whatever it showed
                    // before.
                    final List<ResortDayStat> stats = ResortDayStat.getByUser(getActivity(), user);
                    Log.i("EPIC", "Update VF Data");
                    for (ResortDayStat piece : stats) {
                        Log.i("EPIC", String.format("Stat: %s: %d", piece.getDate().toString(), piece.getVerticalFeet()));
                    }
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                	        // The call-to-action is toggled only when no network request is
                	        // pending.
                	        if(!mPendingNetwork){
                	        	if(stats == null || stats.isEmpty())
                	        	{
                	        		showCta();	
                	        	}else
                	        	{
                	        		hideCta();
                	        	}
                	        }

                            
                            updateLevel();
                            // setStats calls clear, which resets the selection to -1, so after
                            // every reload the last day becomes the selected one.
                            mStatsGraphAdapter.setStats(stats);
                            mStatsGraphAdapter.notifyDataSetChanged();
                            updateStatDisplay();
                        }
                    });
                }
            }
        }.start();
    }
    
    /**
     * Does nothing when no day is selected, so the labels keep their previous values on an empty
     * graph. Each selection change also issues a new photo request through updatePhotos.
     */
    private void updateStatDisplay() {
        if (getActivity() != null) {
            ResortDayStat stat = mStatsGraphAdapter.getSelected();
            if (stat != null) {
                mVertLabel.setNumberText(stat.getVerticalFeet());
                mPinsLabel.setNumberText(stat.getPins());
                mPhotosLabel.setNumberText(stat.getPhotos());
                mLiftsLabel.setNumberText(stat.getLifts());
                mDayPointsLabel.setNumberText(stat.getPoints());
                mMountainLogo.setImageDrawable(Resort.getStatsLogo(getActivity(), stat.getResort().getId()));
                updatePinsDisplay();
                updatePhotosDisplay();
                updatePhotos();
            }
        }
    }
    
 
    /**
     * Graph adapter that tracks the largest vertical-feet value for bar scaling and the selected
     * position, where -1 means the last item.
     */
    private class StatsGraphAdapter extends BaseGraphAdapter<ResortDayStat> {

        /**
         * Highest vertical feet among added stats; setStats resets it to -1 before refilling.
         */
        private int mMaxValue;
        
        /**
         * Cached, rounded top of the graph axis; -1 means it must be recomputed. Only setStats
         * resets it, so stats added with add() after a computation do not change the cached value.
         */
        private int mPrettyMaxValue;
        
        private int mSelectedPosition = -1;
        
        public StatsGraphAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }
        
        /**
         * Resets the selection so that an old index is never applied to new data.
         */
        @Override
        public void clear() {
            super.clear();
            mSelectedPosition = -1;
        }
        
        @Override
        public int getMaxValue() {
            if (mPrettyMaxValue < 0) {
                // Figure out what the most number of vertical feet that should display on the
                // graph without awkward grid lines.
                double rows = 5;
                // Worked example: with mMaxValue 7,350, floor(7.35)+1 = 8, so maxFeet is 8,000.
                // Then 8,000/5/100 = 16, plus 1 is 17, so 1,700 feet per row and a top of 8,500.
                // With no stats (-1), maxFeet is 0, the row is 100 feet and the top is 500.
                double maxFeet = (Math.floor(mMaxValue / 1000.0) + 1) * 1000;
                double feetPerRow = ((maxFeet / rows / 100) + 1) * 100;
                mPrettyMaxValue = (int) Math.floor(feetPerRow * rows);
            }
            return mPrettyMaxValue;
        }
        
        public void setSelected(int position) {
            mSelectedPosition = position;
        }
        
        /**
         * True for the explicit selection, or, when nothing is selected, for the last position.
         * For example, with 4 items and -1, only position 3 is selected.
         */
        public boolean isSelected(int position) {
            return (mSelectedPosition == position) || (-1 == mSelectedPosition
                    && (getCount() - 1) == position);
        }
        
        /**
         * Mirrors isSelected and returns null only when the adapter is empty.
         */
        public ResortDayStat getSelected() {
            ResortDayStat stat = null;
            if (getCount() > 0) {
                if (-1 == mSelectedPosition) {
                    stat = getItem(getCount() - 1);
                } else {
                    stat = getItem(mSelectedPosition);
                }
            }
            return stat;
        }

        @Override
        public void add(ResortDayStat stat) {
            if (stat.getVerticalFeet() > mMaxValue) {
                mMaxValue = stat.getVerticalFeet();
            }
            super.add(stat);
        }
        
        /**
         * Resets the max value before refilling so that add() recomputes it from the new list; a
         * null list leaves the adapter empty.
         */
        public void setStats(List<ResortDayStat> stats) {
            mMaxValue = -1;
            mPrettyMaxValue = -1;
            clear();
            if (stats != null) {
                for (ResortDayStat stat : stats) {
                    add(stat);
                }
            }
        }



        /**
         * Reuses the view through its holder tag; the GraphLabelDrawable background is set only
         * when a new view is inflated.
         */
        @Override
        public View getLabelView(int position, View convertView, ViewGroup parent) {

            Context context = getContext();
            Resources resources = context.getResources();
            StatsGraphViewHolder holder;
            int monthStringId;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.graph_bar_item_label, parent, false);

                Drawable background = new GraphLabelDrawable(getActivity());
                convertView.setBackgroundDrawable(background);
                holder = new StatsGraphViewHolder();
                holder.root = convertView;
                holder.labelTop = (TextView) convertView.findViewById(R.id.bar_label_top);
                holder.labelBottom = (TextView) convertView.findViewById(R.id.bar_label_bottom);
                convertView.setTag(holder);
            } else {
                holder = (StatsGraphViewHolder) convertView.getTag();
            }
            holder.root.setSelected(isSelected(position));
            
            // Update the label with the day of month and the month name.
            ResortDayStat stat = getItem(position);
            Date date = stat.getDate();
            // Day and month are read in the time zone from DateUtils, so labels follow that zone
            // rather than the device default.
            Calendar cal = Calendar.getInstance(DateUtils.getDefaultTimeZone());
            cal.setTime(date);
            holder.labelTop.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            holder.labelTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
            // Calendar.MONTH is zero-based, so January looks up stats_graph_month_0. getIdentifier
            // returns 0 when no such string exists, and the label is then left blank.
            monthStringId = resources.getIdentifier(String.format("stats_graph_month_%d", cal.get(Calendar.MONTH)),
                "string", context.getPackageName());

            if(monthStringId == 0)
            	holder.labelBottom.setText("");
            else
            	holder.labelBottom.setText(resources.getString(monthStringId));
            
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResortDayStat stat = getItem(position);
            return getBarView(position, convertView, parent, stat);
        }

		/**
		 * Bar height is vertical feet divided by getMaxValue. For example, 4,250 feet against a
		 * top of 8,500 gives 0.5. The selected bar gets the bitmap fill, and the others get the
		 * BlueBar colour.
		 */
		private View getBarView(int position, View convertView, ViewGroup parent, ResortDayStat resortDayStat) {
            
            Context context = getContext();
            Resources resources = context.getResources();
            StatsGraphViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.graph_bar_item, parent, false);
                holder = new StatsGraphViewHolder();
                holder.root = convertView;
                holder.bar = (Bar) convertView.findViewById(R.id.bar);
                holder.pin = (ImageView) convertView.findViewById(R.id.pin);
                convertView.setTag(holder);
            } else {
                holder = (StatsGraphViewHolder) convertView.getTag();
            }
            holder.root.setSelected(isSelected(position));
            
            // Update the bar, if there is no vertical then show a pin.
            if (resortDayStat.getVerticalFeet() > 0) {
                holder.bar.setPercentage((double) resortDayStat.getVerticalFeet() / this.getMaxValue());
                if (this.isSelected(position)) {
                    holder.bar.setFill((BitmapDrawable) resources.getDrawable(R.drawable.actionbar_background));
                } else {
                    holder.bar.setFill(resources.getColor(R.color.BlueBar));
                }
                holder.bar.setResortLogoDrawable(Resort.getWhiteBarLogo(context, resortDayStat.getResort().getId()));
                holder.pin.setVisibility(View.GONE);
            } else {
                // On days without vertical feet the bar is empty, and the pin icon appears only if
                // photos exist, in a selected or plain variant.
                holder.bar.setPercentage(0.0);
                if (resortDayStat.getPhotos() > 0) {
                    holder.pin.setVisibility(View.VISIBLE);
                    if (this.isSelected(position)) {
                        holder.pin.setImageResource(R.drawable.mix_stats_no_vft_photo_avail_selected);
                    } else {
                        holder.pin.setImageResource(R.drawable.mix_stats_no_vft_photo_avail);
                    }
                } else {
                    holder.pin.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

       
        /**
         * One holder type serves both bar and label views; bar views fill root, bar and pin, and
         * label views fill root, labelTop and labelBottom.
         */
        private class StatsGraphViewHolder {
            public View root;
            public Bar bar;
            public ImageView pin;
            public TextView labelTop;
            public TextView labelBottom;
        }
    }
    
    /**
     * Ignores the delivered list and re-runs updatePinsDisplay, which looks up the pins for the
     * selected day again. The other callbacks do nothing.
     */
    private SimpleListListener<UserPin> mPinsListener = new SimpleListListener<UserPin>() {

        @Override
        public void listReceived(List<UserPin> list) {
            updatePinsDisplay();
        }

        @Override
        public void dataRequestStarted() {
        }

        @Override
        public void dataRequestFailed() {
        }

        @Override
        public void dataRequestFinished() {
        }
        
    };
    
    /**
     * Ignores the list and page and rebuilds the photo list for the selected day through
     * updatePhotosDisplay.
     */
    private PagedListListener<Photo> mPhotoListener = new PagedListListener<Photo>() {

        @Override
        public void listReceived(List<Photo> list, Page page) {
            updatePhotosDisplay();
        }

        @Override
        public void dataRequestStarted() {
        }

        @Override
        public void dataRequestFailed() {
        }

        @Override
        public void dataRequestFinished() {
        }
        
    };
    
    /**
     * Called by the stats controller registered in onResume; while loading, the call-to-action
     * shows the no-season-stats text.
     */
    @Override
    public void dataRequestStarted() {
    	super.dataRequestStarted();
    	mCtaView.setText(R.string.cta_no_season_stats);
    }
    
    /**
     * Reloads stats once a request completes, which redraws the graph and resets the selection to
     * the last day.
     */
    @Override
    public void dataRequestFinished() {
    	super.dataRequestFinished();
    	updateStats();
    }

}
