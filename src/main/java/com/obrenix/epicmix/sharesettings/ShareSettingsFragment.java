package com.obrenix.epicmix.sharesettings;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.activities.SettingsActivity;
import com.obrenix.epicmix.data.ShareSettings;

import java.sql.SQLException;

/**
 * Fragment for setting share settings for a particular network
 */
public class ShareSettingsFragment extends Fragment {
	/**
	 * Key under which a network name can be passed in an intent or bundle.
	 */
	public static final String INTENT_KEY_NETWORK = ".activities.ShareSettingsActivity.network";
	private static final String ARG_DATA_LOADED = "dataLoaded";
	private static final String ARG_NETWORK_ERROR = "networkError";
	private CheckBox mLevelupCheckbox;
	private CheckBox mCheckinsCheckbox;
	private CheckBox mPhotosCheckbox;
	private CheckBox mPinsCheckbox;
	private ShareSettings mSettings;
	private Button mSaveButton;
	private String mNetwork;
	private OnSettingsSavedListener mListener;
	private View mNormalView;
	private TextView mCtaText;
	private boolean mDataPreloaded;
	private boolean mNetworkError;
  /**
   * Instantiates a new share settings fragment.
   * 
   * @param networkName
   *          the network name
   * @param dataLoaded
   *          whether data has been loaded
   * @param networkError
   *          whether or not a network error occurred
   */
  public ShareSettingsFragment(String networkName, boolean dataLoaded, boolean networkError) {
    Bundle arguments = new Bundle();
    arguments.putString(INTENT_KEY_NETWORK, networkName);
    arguments.putBoolean(ARG_DATA_LOADED, dataLoaded);
    arguments.putBoolean(ARG_NETWORK_ERROR, networkError);
    setArguments(arguments);
  }

  /**
   * Used by the framework when it recreates the fragment from its arguments.
   */
  public ShareSettingsFragment() {
  }

	/**
	 * Called when the fragment attaches to an activity
	 * @param activity the activity the fragment is being added to
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnSettingsSavedListener. A failed cast is rethrown
			// with the activity named, so attaching fails at once rather than when Save is tapped.
			mListener = (OnSettingsSavedListener) activity;
		} catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnSettingsSavedListener");
    }
	}
	/**
	 * Called when the fragment is initially created
	 * @param savedInstanceState saved state from the last invocation (null if there is none)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNetwork = getArguments().getString(INTENT_KEY_NETWORK);
		mDataPreloaded = getArguments().getBoolean(ARG_DATA_LOADED);
		mNetworkError = getArguments().getBoolean(ARG_NETWORK_ERROR);
	}


	private CompoundButton.OnCheckedChangeListener onCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		/**
		 * Called when the state of one of the checkboxes changes
		 */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// mSettings stays null until the background load finishes. Toggles made before then,
			// or when the load returns no network, are not recorded.
			if (mSettings != null) {
				if (buttonView == mLevelupCheckbox) {
					mSettings.setLevelUpEnabled(isChecked);
				} else if (buttonView == mCheckinsCheckbox) {
          mSettings.setCheckinsEnabled(isChecked);
        } else if (buttonView == mPhotosCheckbox) {
          mSettings.setPhotosEnabled(isChecked);
        } else if (buttonView == mPinsCheckbox) {
          mSettings.setPinsEnabled(isChecked);
        }
			}
		}
	};
	
	/**
	 * Called to create the fragment's view. Sets up the views and, if the data was preloaded, the settings.
	 */
	@Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.share_settings_fragment, container, false);
		TextView header = (TextView)layout.findViewById(R.id.share_header);
		header.setText(getResources().getString(R.string.share_header, mNetwork));
		mLevelupCheckbox = (CheckBox)layout.findViewById(R.id.checkbox_levelup);
  	mLevelupCheckbox.setOnCheckedChangeListener(onCheckChangedListener);
  	mCheckinsCheckbox = (CheckBox)layout.findViewById(R.id.checkbox_checkins);
  	mCheckinsCheckbox.setOnCheckedChangeListener(onCheckChangedListener);
  	mPhotosCheckbox = (CheckBox)layout.findViewById(R.id.checkbox_photos);
  	mPhotosCheckbox.setOnCheckedChangeListener(onCheckChangedListener);
    mPinsCheckbox = (CheckBox) layout.findViewById(R.id.checkbox_pins);
    mPinsCheckbox.setOnCheckedChangeListener(onCheckChangedListener);
    
  	mSaveButton = (Button)layout.findViewById(R.id.saveButton);
  	mSaveButton.setOnClickListener(onSaveTapped);
  	mCtaText = (TextView)layout.findViewById(R.id.cta_text);
  	mNormalView = layout.findViewById(R.id.normal_layout);
  	// When the data is not preloaded, the owner must call updateSettings later, once this view
  	// exists, because that method touches these views.
  	if (mDataPreloaded) {
  	  updateSettings(mNetworkError);
  	}
  	return layout;
	}
	/**
	 * Called when the save button has been tapped
	 */
	private View.OnClickListener onSaveTapped = new View.OnClickListener() {
		@Override
    public void onClick(View v) {
			// Until the settings are loaded there is nothing to save.
			if (mSettings == null) {
				return;
			}
			try {
				mSettings.update();
			} catch (SQLException e) {
				e.printStackTrace();
				return;
			}
			mListener.onSettingsSaved(mSettings);
		}
	};
	
	/**
	 * Interface for classes that want to know about when a settings is saved.
	 *
	 */
	public interface OnSettingsSavedListener {
		void onSettingsSaved(ShareSettings newSettings);
	}
	
	/**
   * Shows call to action (it is instead of "normal" views)
   * 
   * @param networkError
   *          whether this is due to a network error.
   */
	private void showCta(boolean networkError) {
	  if (networkError) {
      mCtaText.setText(R.string.cta_no_network);
    } else {
      mCtaText.setText(getString(R.string.cta_no_user_sharing, mNetwork));
    }
	  mCtaText.setVisibility(View.VISIBLE);
	  // INVISIBLE keeps the normal layout's space, while showNormalView uses GONE for the CTA
	  // text, which frees its space.
	  mNormalView.setVisibility(View.INVISIBLE);
  }
	   /**
   * Shows normal view (it is instead of call to action)
   */
  private void showNormalView() {
    mCtaText.setVisibility(View.GONE);
    mNormalView.setVisibility(View.VISIBLE);
  }

	/**
	 * Loads the current settings in the background, or shows the call to action on a network error.
	 */
	@SuppressWarnings("unchecked")
  public void updateSettings(boolean networkError) {
	  // With a network error nothing is loaded, and the normal views are never shown.
	  if (networkError) {
      showCta(true);
      return;
    }
	  new AsyncTask<Void, Void, ShareSettings>() {
      
      @Override
      protected ShareSettings doInBackground(Void... params) {
		  // If the fragment has been detached, this returns null and onPostExecute leaves the
		  // views unchanged.
		  if (ShareSettingsFragment.this.getActivity() == null) { return null; }
	    // Requires the host activity to be a SettingsActivity; any other host throws
	    // ClassCastException here.
	    return(ShareSettings.getSettings(ShareSettingsFragment.this.getActivity(), ((SettingsActivity) ShareSettingsFragment.this.getActivity()).getEpicApplication().getCurrentUser(), mNetwork));
	  }
      
      protected void onPostExecute(ShareSettings settings) {
      // A null result leaves whichever view was showing before.
      if (settings != null) {
          if (settings.hasNetwork()) {
            showNormalView();
			mLevelupCheckbox.setChecked(settings.isLevelUpEnabled());
			mCheckinsCheckbox.setChecked(settings.isCheckinsEnabled());
			mPhotosCheckbox.setChecked(settings.isPhotosEnabled());
			mPinsCheckbox.setChecked(settings.isPinsEnabled());
			// This is assigned after the checkboxes are set. The change listener therefore sees
			// the previous mSettings, which is null on the first load, and not this object.
			mSettings = settings;
          } else {
            showCta(false);
          }
        }
      }
    }.execute();
	}

}
