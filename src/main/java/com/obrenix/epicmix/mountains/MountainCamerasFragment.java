package com.obrenix.epicmix.mountains;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.LoadDataFragment;
import com.obrenix.epicmix.activities.MountainsActivity;
import com.obrenix.epicmix.adapters.MountainCameraAdapter;
import com.obrenix.epicmix.data.MountainCamera;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.networking.controllers.MountainCamerasController;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;

import java.util.List;

/**
 * Class MountainCamerasFragment - Creates a fragment that renders a list of the mountain cameras for the currently selected mountain.
 */

public class MountainCamerasFragment extends LoadDataFragment implements SimpleListListener<MountainCamera>, MountainsActivity.MountainsActivityMountainChangedListener{
  
  private MountainCamerasController mMountainCamerasController;
  private MountainCameraAdapter mMountainCameraAdapter;

  private ListView mMountainCameraListView;
  private TextView mCtaText;
  private TextView mComingSoonLabel;
  
  private Resort mResort;
  private int mPendingLoads = 0;
  /**
   * Stays true until initializeView runs. It is reset on every onCreateView, so each new view
   * reports as first until then.
   */
  private boolean mIsFirstView = true;

  /**
   * Constructor for MountainCamerasFragment
   * @param mountain - The currently selected mountain
   */
  public MountainCamerasFragment(Resort mountain){
    setArguments(new Bundle());
    getArguments().putInt(MountainsActivity.ARG_RESORT_ID, mountain.getId());
  }

  // Used when the framework recreates the fragment; the resort comes back from its arguments.
  public MountainCamerasFragment(){
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mResort = Resort.getById(activity, getArguments().getInt(MountainsActivity.ARG_RESORT_ID));
    
    try {
      // The host must be a MountainsActivity to receive mountain changes; any other host fails
      // with a ClassCastException.
      MountainsActivity mountainActivity = (MountainsActivity) activity;
      mountainActivity.addListener(this);          
    } 
    catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement MountainChangedListener");
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Context context = getActivity();
    View view = inflater.inflate(R.layout.mountain_cameras, container, false);
    
    mMountainCameraListView = (ListView) view.findViewById(R.id.mountain_camera_list);    
    mCtaText = (TextView) view.findViewById(R.id.cta_text);
    mComingSoonLabel = (TextView) view.findViewById(R.id.comingSoonLabel);
    
    mMountainCameraAdapter = new MountainCameraAdapter(context, false);
    mMountainCameraListView.setAdapter(mMountainCameraAdapter);

    mMountainCamerasController = new MountainCamerasController(context);
    mMountainCamerasController.addListener(this);
    mMountainCamerasController.refreshMountainCameras();
    updateMountainCameras(mResort);
    mIsFirstView = true;

    return view;
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregisters from the activity. Any exception, such as a null activity, is ignored.
    try {
      MountainsActivity mountainsActivity = (MountainsActivity) getActivity();
      mountainsActivity.removeListener(this);
    }
    
    catch (Exception e) {
    }
  }
  
  private void updateMountainCameras(final Resort resort){
    
    // Resort id 9 shows the coming-soon label and starts no load.
    if (resort.getId() == Resort.RESORT_KIRKWOOD){
      mComingSoonLabel.setVisibility(View.VISIBLE);
      mMountainCameraListView.setVisibility(View.GONE);
      mCtaText.setVisibility(View.GONE);
      
    } else {
      mComingSoonLabel.setVisibility(View.GONE);
      mMountainCameraListView.setVisibility(View.VISIBLE);
      
      new AsyncTask<Void, Void, List<MountainCamera>>(){
        
        // Each load counts as pending and signals the loading state until its onPostExecute runs.
        protected void onPreExecute() {
          notifyDataRequestStarted();
          mPendingLoads++;
        }//ends method onPreExecute
  
        // The controller is queried off the UI thread. The adapter is changed only in
        // onPostExecute, back on the UI thread.
        protected List<MountainCamera> doInBackground(Void... params) {
          return mMountainCamerasController.getMountainCameras(resort);
        }//ends method doInBackground
  
        protected void onPostExecute(List<MountainCamera> mountainCamerasList) {
          notifyDataRequestFinished();
          mPendingLoads--;
          mMountainCameraAdapter.setMountainCameras(mountainCamerasList);
          mMountainCameraAdapter.notifyDataSetChanged();
          updateViewForCta();
        }//ends method onPostExecute
  
      }.execute();//ends new AsyncTask<Void, Void, List<MountainCamera>>
    }//ends if
  }//ends method updateMountainCameras
  
  /**
   * Only the CTA is toggled here; the list's visibility is set in updateMountainCameras.
   */
  private void showCta() {
    mCtaText.setVisibility(View.VISIBLE);
  }//ends method showCta
  
  private void hideCta() {
    mCtaText.setVisibility(View.GONE);
  }//ends method hideCta
  
  private void updateViewForCta() {
    
    // With no cameras, the CTA appears only once no refresh or load is pending, so it is not shown
    // while data is still arriving.
    if (mMountainCameraAdapter.getCount() > 0) {
      hideCta();
    } else if (mPendingLoads == 0) {
      showCta();
    }
  }//ends method updateViewForCta

  // SimpleListListener
  public void listReceived(List<MountainCamera> data) {
  }//ends method listReceived

  // SimpleListListener
  public void dataRequestStarted() {
    notifyDataRequestStarted();
    mPendingLoads++;
  }//ends method dataRequestStarted

  // SimpleListListener
  public void dataRequestFailed(){
  }//ends method dataRequestFailed

  // SimpleListListener
  public void dataRequestFinished() {
    notifyDataRequestFinished();
    mPendingLoads--;
    // Every finished refresh, failed ones too, reloads the current mountain on a background task.
    updateMountainCameras(mResort);
  }//ends method dataRequestFinished

  public void onMountainChanged(Resort mountain) {
    mResort = mountain;
    updateMountainCameras(mResort);
  }//ends method onMountainChanged
    
  //canonical accessors used in tracking the first view of the page
  public boolean isFirstView(){
    return mIsFirstView;
  }//ends isFirstView
  
  /**
   * Turns on image downloading in the adapter and marks the first view as handled.
   */
  public void initializeView(){
    mMountainCameraAdapter.toggleDownloadImages(true);
    mIsFirstView = false;
  }//ends method initializeView
  
}//ends class MountainCamerasFragment
