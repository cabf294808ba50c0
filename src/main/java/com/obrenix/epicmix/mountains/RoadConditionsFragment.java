/*
 * Shows the road conditions for the mountain currently selected in the hosting MountainsActivity.
 * onAttach reads the resort id from the fragment arguments and registers for mountain changes.
 * onCreateView binds the views, asks the controller to refresh, and starts a background load for
 * the current resort. Each finished refresh and each mountain change starts another load.
 * mPendingLoads counts open controller requests and open background loads, so the call-to-action
 * text appears only when the adapter is empty and nothing is still pending.
 */
package com.obrenix.epicmix.mountains;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.LoadDataFragment;
import com.obrenix.epicmix.activities.MountainsActivity;
import com.obrenix.epicmix.adapters.RoadConditionAdapter;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.RoadCondition;
import com.obrenix.epicmix.networking.controllers.RoadConditionsController;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;

import java.util.List;

/**
* Class RoadConditionsFragment - Creates a fragment that renders a list of the road conditions for the currently selected mountain.
*/

public class RoadConditionsFragment extends LoadDataFragment implements SimpleListListener<RoadCondition>,
    MountainsActivity.MountainsActivityMountainChangedListener {

  private RoadConditionsController mRoadConditionsController;
  private RoadConditionAdapter mRoadConditionAdapter;

  private ListView mRoadConditionsListView;
  private TextView mCtaText;
  private LinearLayout mRoadConditionsNoDataContainer;

  private Resort mResort;
  /**
   * Raised by dataRequestStarted and onPreExecute, lowered by dataRequestFinished and
   * onPostExecute.
   */
  private int mPendingLoads = 0;
  private boolean mIsFirstView = true;

  /**
   * Only the resort id goes into the arguments, so an instance built with the no-argument
   * constructor can rebuild mResort in onAttach from the same bundle.
   */
  public RoadConditionsFragment(Resort mountain) {
    setArguments(new Bundle());
    getArguments().putInt(MountainsActivity.ARG_RESORT_ID, mountain.getId());
  }

  // Used when the framework recreates the fragment; the resort comes back from its arguments.
  public RoadConditionsFragment() {
  }
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Relies on the arguments holding ARG_RESORT_ID; the no-argument constructor sets none itself.
    mResort = Resort.getById(activity, getArguments().getInt(MountainsActivity.ARG_RESORT_ID));
    try {
      MountainsActivity mountainActivity = (MountainsActivity) activity;
      // Removed again in onDestroy; until then every mountain change in the activity reaches
      // onMountainChanged.
      mountainActivity.addListener(this);
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement MountainChangedListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Context context = getActivity();
    View view = inflater.inflate(R.layout.road_conditions, container, false);

    mRoadConditionsListView = (ListView) view.findViewById(R.id.road_conditions_list);
    mRoadConditionsNoDataContainer = (LinearLayout) view.findViewById(R.id.road_conditions_no_data_container);
    mCtaText = (TextView) view.findViewById(R.id.cta_text);


    mRoadConditionAdapter = new RoadConditionAdapter(context, false);
    mRoadConditionsListView.setAdapter(mRoadConditionAdapter);

    mRoadConditionsController = new RoadConditionsController(context);
    mRoadConditionsController.addListener(this);
    // The load below uses whatever the controller returns now; when this refresh finishes,
    // dataRequestFinished loads again for mResort.
    mRoadConditionsController.refreshRoadConditions();
    updateRoadConditions(mResort);
    // Set back to true on every view creation, so initializeView has to run again for each new
    // view.
    mIsFirstView = true;

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    try {
      // The empty catch also swallows a cast failure or a null activity, so teardown never throws
      // from here.
      MountainsActivity mountainsActivity = (MountainsActivity) getActivity();
      mountainsActivity.removeListener(this);
    } catch (Exception e) {}
  }

  /**
   * Resorts with IDs 5, 7 and 9 have no road conditions; the no-data container is shown for them.
   */
  private void updateRoadConditions(final Resort resort) {

    // These resorts start no task, so mPendingLoads is not touched and the list and call-to-action
    // stay hidden.
    if (resort.getId() == Resort.RESORT_HEAVENLY || resort.getId() == Resort.RESORT_NORTHSTAR || resort.getId() == Resort.RESORT_KIRKWOOD) {
      mRoadConditionsListView.setVisibility(View.GONE);
      mCtaText.setVisibility(View.GONE);
      mRoadConditionsNoDataContainer.setVisibility(View.VISIBLE);
    } else {
      new AsyncTask<Void, Void, List<RoadCondition>>() {

        @Override
        protected void onPreExecute() {
          notifyDataRequestStarted();
          mPendingLoads++;
        }
  
        @Override
        protected List<RoadCondition> doInBackground(Void... params) {
          // Runs off the UI thread and uses the captured resort parameter, not mResort.
          return mRoadConditionsController.getRoadConditions(resort);
        }
  
        @Override
        protected void onPostExecute(List<RoadCondition> roadConditionList) {
          notifyDataRequestFinished();
          mPendingLoads--;
          // A null result leaves the adapter's current rows unchanged, and updateViewForCta then
          // decides from whatever the adapter holds.
          if (roadConditionList != null) {
            mRoadConditionAdapter.setRoadConditions(roadConditionList);
            mRoadConditionAdapter.notifyDataSetChanged();
          }
          updateViewForCta();
        }
  
      }.execute();
    }
  }

  private void showCta() {
    mCtaText.setVisibility(View.VISIBLE);
    mRoadConditionsListView.setVisibility(View.GONE);
    mRoadConditionsNoDataContainer.setVisibility(View.GONE);
  }

  private void hideCta() {
    mCtaText.setVisibility(View.GONE);
    mRoadConditionsListView.setVisibility(View.VISIBLE);
    mRoadConditionsNoDataContainer.setVisibility(View.GONE);
  }

  /**
   * Example: an empty adapter with a refresh still open (mPendingLoads 1) changes nothing; once
   * the refresh finishes and its reload returns empty, the count is 0 and the call-to-action
   * shows.
   */
  private void updateViewForCta() {
    if (mRoadConditionAdapter.getCount() > 0) {
      hideCta();
    } else if (mPendingLoads == 0) {
      showCta();
    }
  }

  public boolean isFirstView() {
    return mIsFirstView;
  }

  /**
   * Lets the adapter download images and marks the first view as handled.
   */
  public void initializeView() {
    mRoadConditionAdapter.toggleDownloadImages(true);
    mIsFirstView = false;
  }

  // SimpleListListener
  @Override
  public void listReceived(List<RoadCondition> items) {

  }

  @Override
  public void dataRequestStarted() {
    notifyDataRequestStarted();
    mPendingLoads++;
  }

  @Override
  public void dataRequestFailed() {

  }

  @Override
  public void dataRequestFinished() {
    notifyDataRequestFinished();
    // Lowered before the reload, whose own onPreExecute raises it again.
    mPendingLoads--;
    updateRoadConditions(mResort);
  }
  // end SimpleListListener

  // MountainChangedListener
  @Override
  public void onMountainChanged(Resort mountain) {
    // Stored first so later refresh completions reload the new mountain.
    mResort = mountain;
    updateRoadConditions(mResort);
  }
  // end MountainChangedListener

}
