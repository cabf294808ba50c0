package com.obrenix.epicmix.mountains;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.LoadDataFragment;
import com.obrenix.epicmix.activities.MountainsActivity;
import com.obrenix.epicmix.data.Lift;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.networking.controllers.LiftsController;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;

import java.util.List;

/**
* Class LiftFragment - This fragment is responsible for rendering the "Lifts" tab with the list of the currently selected mountains lifts and their status.
*/

public class LiftFragment extends LoadDataFragment implements SimpleListListener<Lift>, MountainsActivity.MountainsActivityMountainChangedListener {

  private TextView mCtaText;
  private TextView mComingSoonLabel;
  private LiftAdapter mAdapter;
  private ListView mList;
  
  private Resort mResort;
  /**
   * Counts the loads still running, both controller refreshes and local list loads. The CTA is
   * shown only when this is zero and no lifts are listed.
   */
  private int mPendingLoads = 0;
  
  // Constructor
  public LiftFragment(Resort resort) {
    setArguments(new Bundle());
    getArguments().putInt(MountainsActivity.ARG_RESORT_ID, resort.getId());
  }

  // Used when the framework recreates the fragment; the resort comes back from its arguments.
  public LiftFragment() {
  }
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mResort = Resort.getById(activity, getArguments().getInt(MountainsActivity.ARG_RESORT_ID));
    try {
      
      // The host must be a MountainsActivity. Registering here delivers onMountainChanged, and any
      // other host makes attach fail with a ClassCastException.
      MountainsActivity mountainActivity = (MountainsActivity) activity;
      
      // Add the listener to the Mountain Activity to hear when the currently selected mountain changes
      mountainActivity.addListener(this);
                
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement MountainChangedListener");
    }
  }

  /**
   * Callback method to be invoked to have the fragment instantiate its user interface view.
   * Sets up views and update this fragment's content from the Lift network controller.
   * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Context context = getActivity();
    View view = inflater.inflate(R.layout.lift_list, container, false);

    mList = (ListView) view.findViewById(R.id.lift_list);
    mCtaText = (TextView) view.findViewById(R.id.cta_text);
    mComingSoonLabel = (TextView) view.findViewById(R.id.comingSoonLabel);

    mAdapter = new LiftAdapter(context);
    mList.setAdapter(mAdapter);
    
    LiftsController liftController = new LiftsController(context);
    liftController.addListener(this);
    liftController.refreshLifts();

    // Update the list view
    loadList(mResort);
    return view;
  }

  /**
   * Callback method to be invoked  when the fragment is no longer in use.
   * @see Fragment#onDestroy()
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregisters from the activity. Any exception, such as a null activity, is ignored.
    try {
      MountainsActivity mountainsActivity = (MountainsActivity) getActivity();
      mountainsActivity.removeListener(this);
    } catch (Exception e) {}
  }
  
  private void loadList(final Resort resort) {
    
    // Resort id 9 shows the coming-soon label and starts no load, so the pending count is
    // untouched.
    if (resort.getId() == Resort.RESORT_KIRKWOOD){
      mComingSoonLabel.setVisibility(View.VISIBLE);
      mList.setVisibility(View.GONE);
      
    } else {
      mComingSoonLabel.setVisibility(View.GONE);
      mList.setVisibility(View.VISIBLE);
      
      /**
       * AsyncTask represents an asynchronous task that within itself runs on a background thread and can publish results to a UI thread.
       */
      new AsyncTask<Void, Void, List<Lift>>() {
        // An asynchronous task is defined by three generic types, called Params, Progress and Result
        @Override
        protected void onPreExecute() {
          // Invoked on the UI thread before the task is executed.
          mPendingLoads++;
          // Increment the pending loads count since this thread is starting executing
          // this is for when multiple async tasks are in the queue
        }
        
        @Override
        protected List<Lift> doInBackground(Void... params) {
          // Override this method to perform a computation on a background thread.
          Context context = getActivity();
          return Lift.getByResort(context, resort);
        }
  
        @Override
        protected void onPostExecute(List<Lift> result) {
          // Invoked on the UI thread after the background computation finishes.
          mPendingLoads--;
          // A load for a resort left meanwhile shows nothing.
          if (resort.getId() != mResort.getId()) {
            return;
          }
          mAdapter.setLifts(result);
          mAdapter.notifyDataSetChanged();
          updateViewForCta();
        }
      }.execute();
    }
  }

  /**
   * The CTA takes the list's place, so showing one hides the other.
   */
  private void showCta() {
    mCtaText.setVisibility(View.VISIBLE);
    mList.setVisibility(View.GONE);
  }

  private void hideCta() {
    mCtaText.setVisibility(View.GONE);
    mList.setVisibility(View.VISIBLE);
  }

  private void updateViewForCta() {
    // getCount() includes the header row, so more than 1 means at least one lift is listed. With
    // no lifts, the CTA appears only once no refresh or list load is still pending; until then the
    // current views are left as they are.
    if (mAdapter.getCount() > 1) {
      hideCta();
    } else if (mPendingLoads == 0) {
      showCta();
    }
  }
  
  // SimpleListListener
  @Override
  public void listReceived(List<Lift> data) {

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
    mPendingLoads--;
    // Once the controller's refresh ends, reload so the fetched lifts are shown for the current
    // mountain.
    loadList(mResort);
  }
  // end SimpleListListener

  // MountainChangedListener
  @Override
  public void onMountainChanged(Resort mountain) {
    // Store the mountain before loading so a later refresh completion reloads for the same one.
    mResort = mountain;
    loadList(mountain);
  }

  // Adapter for showing the lift item details and status i.e open, closed and the wait time for the currently selected mountain
  private static class LiftAdapter extends ArrayAdapter<Lift> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_LIFT = 1;
    private static final int TYPE_COUNT = 2;

    public LiftAdapter(Context context) {
      // No layout resource is passed because getView inflates its own layouts.
      super(context, 0);
    }

    /**
     * Replaces all rows. A null list leaves only the header.
     */
    public void setLifts(List<Lift> lifts) {
      clear();
      if (lifts != null) {
        for (Lift lift : lifts) {
          add(lift);
        }
      }
    }

    /**
     * No row, the header included, can be selected or clicked.
     */
    @Override
    public boolean isEnabled(int position) {
      return false;
    }

    /**
     * Two view types let the ListView recycle header and lift rows separately, so a view reused in
     * the TYPE_LIFT branch always carries a LiftViewHolder tag.
     */
    @Override
    public int getViewTypeCount() {
      return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
      // This must agree with getItem and getCount: only position 0 uses the header layout.
      return position == 0 ? TYPE_HEADER : TYPE_LIFT;
    }

    @Override
    public int getCount() {
      // Adds one row for the header at position 0. For example, 3 lifts give a count of 4.
      return super.getCount() + 1;
    }

    @Override
    public Lift getItem(int position) {
      // Position 0 is the header and has no lift. Later positions shift down by one, so position 3
      // returns the lift at index 2.
      if (position != 0) {
        return super.getItem(position - 1);
      } else {
        return null;
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Context context = getContext();
      int type = getItemViewType(position);

      switch (type) {

      case TYPE_HEADER:
        if (convertView == null) {
          LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          convertView = inflater.inflate(R.layout.lift_list_header_item, parent, false);
        }
        break;

      case TYPE_LIFT:
        LiftViewHolder holder;

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
          LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          convertView = inflater.inflate(R.layout.lift_list_item, parent, false);

          // View lookup cache
          holder = new LiftViewHolder();
          holder.status = (ImageView) convertView.findViewById(R.id.lift_status);
          holder.name = (TextView) convertView.findViewById(R.id.lift_name);
          holder.wait = (TextView) convertView.findViewById(R.id.lift_wait);
          convertView.setTag(holder);
        } else {
          holder = (LiftViewHolder) convertView.getTag();
        }

        // Populate the data into the template view using the data object
        Lift lift = getItem(position);
        holder.name.setText(lift.getLiftName());
        holder.wait.setText(context.getResources().getString(R.string.mountain_lift_wait_time, lift.getTimeToRide()));
        holder.status.setImageResource(lift.getStatusResourceId());
        
      }

      return convertView;
    }

    // View lookup cache
    private static class LiftViewHolder {
      public TextView name;
      public ImageView status;
      public TextView wait;
    }
  }
  // end Adapter
}
