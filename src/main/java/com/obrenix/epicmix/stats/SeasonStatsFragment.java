/*
 * Shows one user's per-season stats: a bar graph of vertical feet per season sits in a header
 * above a pin list, and the header's number labels show the season picked in the graph.
 * onCreateView builds the views, registers with the stats controller and starts a thread that
 * reads saved stats and posts them back through a Handler to the UI thread. Network replies arrive
 * through seasonStatsReceived, and both paths fill the same StatsGraphAdapter, whose selection (-1
 * meaning the last season) drives updateStatDisplay. While a network request is pending,
 * updateStatDisplay leaves the call-to-action view as it is.
 */
package com.obrenix.epicmix.stats;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.adapters.PinAdapter;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.SeasonStats;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.graphics.Bar;
import com.obrenix.epicmix.graphics.BarGraph;
import com.obrenix.epicmix.graphics.BaseGraphAdapter;
import com.obrenix.epicmix.graphics.GraphLabelDrawable;
import com.obrenix.epicmix.widgets.FormattedNumberTextView;

import java.util.List;

public class SeasonStatsFragment extends StatsFragment {
    /**
     * Holds the season list behind the graph and the current selection; both the graph and
     * updateStatDisplay read from it.
     */
    private StatsGraphAdapter mStatsGraphAdapter;
    private BarGraph mGraph;
    private ListView mPinGrid;

    private PinAdapter mPinAdapter;

    private FormattedNumberTextView mVertLabel;
    private FormattedNumberTextView mPinsLabel;
    private FormattedNumberTextView mPhotosLabel;
    private FormattedNumberTextView mLiftsLabel;
    private FormattedNumberTextView mDayPointsLabel;
    private FormattedNumberTextView mCheckins;
    private FormattedNumberTextView mDaysOnMountain;
    private ImageView mMountain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        View header = inflater.inflate(R.layout.stats_season_fragment_header, container, false);

        // ListView lays out its header as a row and expects AbsListView.LayoutParams, so the
        // params inflated against container are copied into that type.
        header.setLayoutParams( new AbsListView.LayoutParams(header.getLayoutParams()) );

        mVertLabel = (FormattedNumberTextView) header.findViewById(R.id.stats_vert);
        mPinsLabel = (FormattedNumberTextView) header.findViewById(R.id.stats_pins);
        mPhotosLabel = (FormattedNumberTextView) header.findViewById(R.id.stats_photos);
        mLiftsLabel = (FormattedNumberTextView) header.findViewById(R.id.stats_lifts);
        mDayPointsLabel = (FormattedNumberTextView) header.findViewById(R.id.stats_points);
        mCheckins = (FormattedNumberTextView) header.findViewById(R.id.stats_checkins);
        mDaysOnMountain = (FormattedNumberTextView) header.findViewById(R.id.stats_days);
        mMountain = (ImageView) header.findViewById(R.id.stats_mountain);



        mGraph = (BarGraph) header.findViewById(R.id.stats_graph);
        // The rows are inflated in getView and getLabelView, not from the resource id passed here.
        mStatsGraphAdapter = new StatsGraphAdapter(context, 0);
        mGraph.setAdapter(mStatsGraphAdapter);
        mGraph.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter is notified so bars and labels redraw with the new highlight, and
                // then the labels show the picked season.
                mStatsGraphAdapter.setSelected(position);
                mStatsGraphAdapter.notifyDataSetChanged();
                updateStatDisplay();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // -1 falls back to the last season, so the labels still show a season.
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

        mPinGrid = (ListView) view.findViewById(R.id.pin_grid);
        // The header becomes the list's first row, so the stats scroll away with the pins.
        mPinGrid.addHeaderView(header);
        mPinAdapter = new PinAdapter(context, R.layout.pin_grid_item, true, true);
        mPinGrid.setAdapter(mPinAdapter);

        // showCta and hideCta swap these two views.
        mNormalView = mPinGrid;
        mCtaView = (TextView) view.findViewById(R.id.cta_text);

        getStatsController().addListener(this);

        // With no cached season stats, this picks which empty-state text the CTA will show if it
        // is displayed.
        if (getStatsController().retrieveSeasonStats() == null) {
            if (getStatsController().didPreviousSeasonThrottleSucceed(null)) {
                mCtaView.setText(R.string.cta_no_stats);
            } else {
                mCtaView.setText(R.string.cta_no_network);
            }
        }

        // The Handler is created on the UI thread that runs onCreateView, so runnables posted from
        // the worker thread below run there and may touch views.
        final Handler handler = new Handler();

        Thread t = new Thread() {
            @Override
            public void run() {
                // getUser asks the host activity; with no user nothing is loaded and the views
                // keep their empty state.
                final User user = getUser();

                if (user != null) {
                    final List<SeasonStats> stats = SeasonStats.getByUser(context, user);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateLevel();
                            // Stats read before a faster reply was saved must not replace it.
                            if (mStatsGraphAdapter.isEmpty()) {
                                mStatsGraphAdapter.setStats(stats);
                            }
                            // The notify and refresh run even when the saved stats were skipped,
                            // so labels and CTA reflect whatever list the adapter now holds.
                            mStatsGraphAdapter.notifyDataSetChanged();
                            updateStatDisplay();
                        }
                    });
                }
            }
        };
        t.start();


        return view;
    }

    /**
     * CTA visibility changes only when no request is pending, so an empty adapter during loading
     * does not show the empty message. With no explicit pick, getSelected returns the last season;
     * nothing is written when the adapter is empty or getActivity is null.
     */
    private synchronized void updateStatDisplay() {
        if (!mPendingNetwork) {
            if (mStatsGraphAdapter.isEmpty()) {
                showCta();
            } else {
                hideCta();
            }
        }

        Context context = getActivity();

        SeasonStats stat = mStatsGraphAdapter.getSelected();

        if (stat != null && context != null) {
            mVertLabel.setNumberText(stat.getVerticalFeet());
            mPinsLabel.setNumberText(stat.getPins());
            mPhotosLabel.setNumberText(stat.getPhotos());
            mLiftsLabel.setNumberText(stat.getLifts());
            mDayPointsLabel.setNumberText(stat.getPoints());
            mCheckins.setNumberText(stat.getCheckins());
            mDaysOnMountain.setNumberText(stat.getDaysOnMountain());

            Resort mostVisited = stat.getMostVisitedMountain();

            // With no most-visited resort, the logo is cleared rather than left showing the
            // previous season's logo.
            mMountain.setImageDrawable(null == mostVisited ? null : Resort.getStatsLogo(context, stat.getMostVisitedMountain().getId()));
        }
    }

    @Override
    public void seasonStatsReceived(List<SeasonStats> stats) {
        // This replaces the whole list; labels and CTA are refreshed by updateStatDisplay on
        // selection changes and in dataRequestFinished, not here.
        mStatsGraphAdapter.setStats(stats);
        mStatsGraphAdapter.notifyDataSetChanged();
        updateLevel();
    }

    @Override
    public void dataRequestStarted() {
        super.dataRequestStarted();
        // While loading, the CTA text is reset to the no-stats message, replacing any no-network
        // text set earlier.
        mCtaView.setText(R.string.cta_no_stats);
    }

    @Override
    public void dataRequestFinished() {
        super.dataRequestFinished();
        // Now that mPendingNetwork is false, CTA visibility is checked again against the loaded
        // list.
        updateStatDisplay();
    }


    //--------------------

    private static class StatsGraphAdapter extends BaseGraphAdapter<SeasonStats> {
        /**
         * Largest vertical feet seen by add since the last setStats; -1 right after a reset.
         */
        private long mMaxValue;
        /**
         * Cached rounded axis maximum; a negative value means it is not yet computed for the
         * current list.
         */
        private int mPrettyMaxValue;

        /**
         * -1 means no explicit pick, and the last item is then treated as selected.
         */
        private int mSelectedPosition = -1;

        public StatsGraphAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getMaxValue() {
            // The largest value is rounded up to the next thousand, then 500 is added through five
            // sections: 12345 gives 13000, 13000/5/100 = 26, +1 = 27, x100 = 2700, x5 = 13500. The
            // result always exceeds mMaxValue, so bar percentages stay below 1. An empty list
            // (mMaxValue -1) gives 0 and then 500.
            if (mPrettyMaxValue < 0) {

                final double yAxisSectionCount = 5.0;

                double prettyMax = ((Math.floor(mMaxValue / 1000.0)) + 1) * 1000;
                double yAxisSectionRange = (prettyMax / yAxisSectionCount / 100) + 1;
                yAxisSectionRange *= 100;

                prettyMax = yAxisSectionRange * yAxisSectionCount;

                mPrettyMaxValue = (int)Math.floor(prettyMax);
            }

            return mPrettyMaxValue;
        }

        public void setSelected(int selectedPosition) {
            mSelectedPosition = selectedPosition;
        }

        public boolean isSelected(int position) {
            // True when the position matches the pick, or, with no pick, only for the last item;
            // this matches getSelected.
            return ((mSelectedPosition == position) || (-1 == mSelectedPosition && (getCount() - 1) == position));
        }

        public SeasonStats getSelected() {
            SeasonStats stat = null;
            int count = getCount();

            // An empty adapter gives null, which updateStatDisplay skips.
            if (count > 0) {
                if (-1 == mSelectedPosition) {
                    stat = getItem(count - 1);
                } else {
                    stat = getItem(mSelectedPosition);
                }
            }

            return stat;
        }

        @Override
        public void add(SeasonStats seasonStats) {
            // The maximum is tracked as items go in, so getMaxValue need not scan the list.
            if (seasonStats.getVerticalFeet() > mMaxValue) {
                mMaxValue = seasonStats.getVerticalFeet();
            }

            super.add(seasonStats);
        }

        public void setStats(List<SeasonStats> stats) {
            // Resetting both values makes getMaxValue recompute from the items added below.
            mMaxValue = -1;
            mPrettyMaxValue = -1;

            clear();

            // null is treated as an empty list.
            if (null != stats) {
                for(SeasonStats stat : stats) {
                    add(stat);
                }
            }
            // A selection past the new list's end falls back to the last season.
            if (mSelectedPosition >= getCount()) {
                mSelectedPosition = -1;
            }
        }

        @Override
        public View getLabelView(int position, View convertView, ViewGroup parent) {
            final StatsGraphViewHolder holder;
            final Context context = getContext();

            // A recycled label view keeps its holder in the tag, so findViewById runs only on
            // first inflation.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.graph_bar_season_item_label, parent, false );
                convertView.setBackgroundDrawable(new GraphLabelDrawable(context));

                holder = new StatsGraphViewHolder();
                holder.root = convertView;
                holder.label = (TextView)convertView.findViewById(R.id.bar_label);

                convertView.setTag(holder);
            } else {
                holder = (StatsGraphViewHolder)convertView.getTag();
            }

            // This is set on every bind because a recycled view may carry another position's
            // selected state.
            holder.root.setSelected(isSelected(position));

            SeasonStats stat = getItem(position);

            holder.label.setText(stat.getSeasonName());

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final StatsGraphViewHolder holder;
            final Context context = getContext();
            final Resources res = context.getResources();

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.graph_bar_item, parent, false );

                holder = new StatsGraphViewHolder();
                holder.bar = (Bar)convertView.findViewById(R.id.bar);
                holder.pin = (ImageView) convertView.findViewById(R.id.pin);

                convertView.setTag(holder);
            } else {
                holder = (StatsGraphViewHolder)convertView.getTag();
            }

            SeasonStats stat = getItem(position);

            // Seasons with no vertical feet get an empty bar and a pin image instead, with a
            // separate image when selected.
            if (stat.getVerticalFeet() > 0) {
                // The bar shows a fraction of the axis maximum: 6750 ft against 13500 gives 0.5.
                holder.bar.setPercentage(stat.getVerticalFeet() / (double)getMaxValue());

                if (isSelected(position)) {
                    holder.bar.setFill((BitmapDrawable)res.getDrawable(R.drawable.actionbar_background));
                } else {
                    holder.bar.setFill(res.getColor(R.color.BlueBar));
                }

                // The pin is hidden here because a recycled view may have shown it.
                holder.pin.setVisibility(View.GONE);
            } else {
                holder.bar.setPercentage(0.0);
                holder.pin.setVisibility(View.VISIBLE);

                if (isSelected(position)) {
                    holder.pin.setImageResource(R.drawable.mix_stats_no_vft_photo_avail_selected);
                } else {
                    holder.pin.setImageResource(R.drawable.mix_stats_no_vft_photo_avail);
                }
            }


            return convertView;
        }

        /**
         * The holder is shared by bar and label views; each fills only its own fields (root and
         * label, or bar and pin).
         */
        private class StatsGraphViewHolder {
            public View root;
            public TextView label;
            public Bar bar;
            public ImageView pin;
        }
    }
}
