/*
 * Shows the selected resort's runs, grouped by terrain, in an expandable list. It shows a
 * call-to-action text instead when the list is empty and nothing is still loading. On view
 * creation the fragment asks the terrain controller to refresh and also reads the stored terrain
 * at once. Each controller finish, and each mountain change reported by the host activity, starts
 * another read of stored terrain on a background task. The shared counter mPendingLoads tracks
 * controller requests and background reads in flight. updateViewForCta uses it so the CTA appears
 * only when the adapter is empty and no load is outstanding.
 */
package com.obrenix.epicmix.mountains;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.LoadDataFragment;
import com.obrenix.epicmix.activities.MountainsActivity;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.Run;
import com.obrenix.epicmix.data.Terrain;
import com.obrenix.epicmix.networking.controllers.TerrainController;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Displays a list of terrain for the active Resort. Listens for any changes to the active Resort
 * and reloads the terrain list accordingly.
 * <p/>
 * Currently able to display headers for each Terrain group and the Run items in each group. It does
 * not display Terrain or Run details.
 */
public class TerrainFragment extends LoadDataFragment implements SimpleListListener<Terrain>,
		MountainsActivity.MountainsActivityMountainChangedListener {
	/**
	 * Count of loads in flight, raised by dataRequestStarted and each read's onPreExecute and
	 * lowered by dataRequestFinished and onPostExecute. Example: a refresh plus one read gives 2,
	 * and the read ending with an empty list leaves 1, so the CTA stays hidden.
	 */
	private int           mPendingLoads  = 0;
	private TextView      mCtaText;
	private TextView      mComingSoonLabel;
	/**
	 * Resort whose terrain is shown; set from the arguments in onAttach and replaced by
	 * onMountainChanged.
	 */
	private Resort        mResort;
	private ExpandableListView mList;
	private TerrainAdapter     mAdapter;
	private TerrainController  mTerrainController;

	/**
	 * Stores only the resort id in the arguments bundle, so onAttach can look the resort up again.
	 */
	public TerrainFragment(Resort resort) {
		super();
		setArguments(new Bundle());
		getArguments().putInt(MountainsActivity.ARG_RESORT_ID, resort.getId());
	}

	// Used when the framework recreates the fragment; the resort comes back from its arguments.
	public TerrainFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Needs the arguments to hold a resort id, which only the resort constructor puts there.
		mResort = Resort.getById(activity, getArguments().getInt(MountainsActivity.ARG_RESORT_ID));
		// Verify that the host activity is a MountainsActivity
		try {
			// Register with the host so we receive mountain change events
			((MountainsActivity) activity).addListener(this);
		} catch (ClassCastException e) {
			// The activity is not a MountainsActivity, throw exception
			throw new ClassCastException(activity.toString()
                    + " must implement MountainChangedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getActivity();
		final View view = inflater.inflate(R.layout.terrain_list, container, false);
		mList = (ExpandableListView) view.findViewById(R.id.terrain_list);
		mCtaText = (TextView) view.findViewById(R.id.cta_text);
		mComingSoonLabel = (TextView) view.findViewById(R.id.comingSoonLabel);

		mAdapter = new TerrainAdapter(context);
		mList.setAdapter(mAdapter);

		mTerrainController = new TerrainController(context);
		mTerrainController.addListener(this);
		// loadList runs right after the refresh is requested, so stored terrain appears without
		// waiting for the refresh; dataRequestFinished reads it again later.
		mTerrainController.refreshTerrain();
		loadList(mResort);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The controller's refresh may still end after this; it must not reload a destroyed page.
		if (mTerrainController != null) {
			mTerrainController.removeListeners(this);
		}

		try {
			((MountainsActivity) getActivity()).removeListener(this);
		} catch (Exception e) {
		}
	}

	/**
	 * Either shows the coming-soon label, or reads the resort's terrain off the main thread and
	 * hands it to the adapter; views are touched only in onPreExecute and onPostExecute, which run
	 * on the main thread.
	 */
	private void loadList(final Resort resort) {
		// Resort id 9 shows the "coming soon" label instead of the list
		if (resort.getId() == Resort.RESORT_KIRKWOOD) {
			mComingSoonLabel.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		} else {
			mComingSoonLabel.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);

			new AsyncTask<Void, Void, List<Terrain>>() {
				@Override
				protected void onPreExecute() {
					// Counted before the read starts, so updateViewForCta cannot show the CTA
					// while this read is pending.
					mPendingLoads++;
				}

				@Override
				protected List<Terrain> doInBackground(Void... ignored) {
					final Context context = getActivity();
					return Terrain.getByResort(context, resort);
				}

				@Override
				protected void onPostExecute(List<Terrain> terrain) {
					mPendingLoads--;
					// Replaces the adapter's data wholesale, and notifyDataSetChanged makes the
					// list rebuild its groups.
					mAdapter.setTerrain(terrain);
					mAdapter.notifyDataSetChanged();
					updateViewForCta();
				}
			}.execute();
		}
	}

	private void showCta() {
		mCtaText.setVisibility(View.VISIBLE);
	}

	private void hideCta() {
		mCtaText.setVisibility(View.GONE);
	}

	/**
	 * Hides the CTA as soon as any group exists, but shows it only when the adapter is empty and
	 * the counter is zero; an empty result while another load is pending leaves the CTA as it was.
	 */
	private void updateViewForCta() {
		if (!mAdapter.isEmpty()) {
			hideCta();
		} else if (mPendingLoads == 0) {
			showCta();
		}
	}

	@Override
	public void listReceived(List<Terrain> terrain) {
	}

	@Override
	public void dataRequestStarted() {
		// Forwards the start to LoadDataFragment and counts the controller request as pending.
		notifyDataRequestStarted();
		mPendingLoads++;
	}

	@Override
	public void dataRequestFailed() {
	}

	@Override
	public void dataRequestFinished() {
		notifyDataRequestFinished();
		// The counter drops here before loadList's read raises it again, so the CTA check sees the
		// new read as pending.
		mPendingLoads--;
		loadList(mResort);
	}

	@Override
	public void onMountainChanged(Resort resort) {
		// Stored so that later controller finishes reload the newly chosen resort.
		mResort = resort;
		loadList(mResort);
	}

	/**
	 * One group per terrain; within a group, child 0 is a heading row followed by the runs, so
	 * child positions are one higher than run indexes.
	 */
	private static class TerrainAdapter extends BaseExpandableListAdapter {
		private static final int TYPE_HEADER = 0;
		private static final int TYPE_RUN    = 1;
		private static final int TYPE_COUNT  = 2;

		private LayoutInflater                mInflater;
		/**
		 * Copies of each terrain's runs, keyed by terrain id and rebuilt by setTerrain.
		 */
		private HashMap<Integer, ArrayList<Run>> mRunsByTerrain;
		private List<Terrain> mTerrain;

		public TerrainAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			mRunsByTerrain = new HashMap<Integer, ArrayList<Run>>();
		}

		@Override
		public int getChildTypeCount() {
			return TYPE_COUNT;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			// Two view types keep recycled heading rows and run rows apart, so a run row is never
			// handed back as a heading.
			return (childPosition == 0) ? TYPE_HEADER : TYPE_RUN;
		}

		public void setTerrain(List<Terrain> terrain) {
			// Cleared first so runs of an earlier resort don't survive; a null list gives an empty
			// map and zero groups, and terrains sharing an id keep only the later one's runs.
			mRunsByTerrain.clear();
			if (terrain != null) {
				for (Terrain t : terrain) {
					mRunsByTerrain.put(t.getId(), new ArrayList<Run>(t.getRuns()));
				}
			}
			mTerrain = terrain;
		}

		@Override
		public int getGroupCount() {
			return mTerrain == null ? 0 : mTerrain.size();
		}

		@Override
		public Terrain getGroup(int groupPosition) {
			return mTerrain == null ? null : mTerrain.get(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			final ArrayList<Run> runs = getRunList(groupPosition);
			// Adds one for the heading row, so a group without runs still reports 1. Example: a
			// terrain with 3 runs yields 4 children, and positions 1 to 3 map to runs 0 to 2.
			return runs == null ? 1 : runs.size() + 1;
		}

		@Override
		public Run getChild(int groupPosition, int childPosition) {
			// The heading row has no run behind it.
			if (childPosition == 0) {
				return null;
			}

			final ArrayList<Run> runs = getRunList(groupPosition);
			return runs == null ? null : runs.get(childPosition - 1);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.terrain_list_header, parent, false);
			}

			final Terrain terrain = getGroup(groupPosition);
			final TextView nameView = (TextView) convertView.findViewById(R.id.terain_name);
			nameView.setText(terrain.getName());

			return convertView;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
			final int type = getChildType(groupPosition, childPosition);

			switch (type) {
			case TYPE_HEADER:
				// Heading rows are inflated once and bind no data.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.run_heading_list_item, parent, false);
				}
				break;
			case TYPE_RUN:
				RunViewHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.run_list_item, parent, false);
					holder = new RunViewHolder();
					holder.difficulty = (ImageView) convertView.findViewById(R.id.run_difficulty);
					holder.status = (ImageView) convertView.findViewById(R.id.run_status);
					holder.name = (TextView) convertView.findViewById(R.id.run_name);
					holder.groomed = (TextView) convertView.findViewById(R.id.run_groomed);
					convertView.setTag(holder);
				} else {
					// Recycled run rows carry the holder set as their tag on inflation, which
					// skips the view lookups.
					holder = (RunViewHolder) convertView.getTag();
				}

				final Run run = getChild(groupPosition, childPosition);
				holder.name.setText(run.getName());
				holder.groomed.setText(run.getGroomed());
				holder.status.setImageResource(run.getStatusResourceId());
				holder.difficulty.setImageResource(run.getTypeResourceId());

				break;
			}

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		private ArrayList<Run> getRunList(int groupPosition) {
			final Terrain terrain = getGroup(groupPosition);
			// Runs come from the map filled by setTerrain, not from the terrain object itself.
			return terrain == null ? null : mRunsByTerrain.get(terrain.getId());
		}

		private static class RunViewHolder {
			public ImageView difficulty;
			public ImageView status;
			public TextView name;
			public TextView groomed;
		}
	}
}
