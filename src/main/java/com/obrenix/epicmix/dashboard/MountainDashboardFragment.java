/*
 * Shows the selected resort's mountain face maps in a touchable image view, with face buttons, a
 * mountain picker, a promo and a button that toggles a full-screen map. When the view is created,
 * the resort id comes from UserPrefs, falling back to 1 (which is then saved), and
 * updateWithResort builds the face buttons and shows the first face. Picking a mountain or tapping
 * the enlarge button updates the layout and sends a page track built by getOmnitureMapsArray.
 * mIsMapViewExpanded is shared by the enlarge handler and the tracking array, which adds "Full
 * Screen" while the map is expanded. The host activity is told to enter or leave full screen only
 * when it is a DashboardActivity or a MapsActivity.
 */
package com.obrenix.epicmix.dashboard;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.activities.DashboardActivity;
import com.obrenix.epicmix.activities.MapsActivity;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.ResortFace;
import com.obrenix.epicmix.utils.OmnitureReporting;
import com.obrenix.epicmix.utils.UserPrefs;
import com.obrenix.epicmix.widgets.MountainPicker;
import com.obrenix.epicmix.widgets.PromoDisplay;
import com.obrenix.epicmix.widgets.WebImageTouchView;

public class MountainDashboardFragment extends Fragment {
	/**
	 * Filled with a face id to form a drawable resource name: face id 7 gives "face_map_7".
	 */
	private static final String FACE_MAP_FORMAT = "face_map_%d";

	private WebImageTouchView mTouchView;
	private Button mFaceButton1;
	private Button mFaceButton2;
	private Button mFaceButton3;
	private ImageButton mMinimizeButton;
	
	private View mView;
	private TextView mComingSoonLabel;
	private LinearLayout mButtonBar;
	private MountainPicker mMountainPicker;
	private PromoDisplay mPromoDisplay;
	
	/**
	 * Set once by removePromo, so that toggleControlsVisibility never shows the promo again.
	 */
	private boolean mPromoDisabled = false;
	/**
	 * When true, enlarging the map turns touch on and shrinking it turns touch off; when false,
	 * the enlarge button leaves touch alone.
	 */
	private boolean mTouchToggles = false;
	/**
	 * Also read by getOmnitureMapsArray, so the tracked page name follows the current expand
	 * state.
	 */
	private boolean mIsMapViewExpanded = false;
	
	/**
	 * Passed to every trackPage call; stays empty until setOmniturePrefix is called.
	 */
	private String mOmniturePrefix = "";
	
	private View.OnClickListener onFaceButtonClick = new View.OnClickListener() { 
		public void onClick(View v) {
			// The tag holds the face id that updateWithResort stored; it is parsed from its string
			// form to get the int back.
			updateImageWithFaceId(Integer.parseInt(v.getTag().toString()));
		} 
	};

	private MountainPicker.OnMountainChangedListener mountainChangeListener = new MountainPicker.OnMountainChangedListener() {
		@Override
		public void onChange(int resortId) {
			// An id of 0 means no resort, so the change is ignored.
			if (resortId != 0) {
				Resort resort = Resort.getById(getActivity(), resortId);
				updateWithResort(resort);
				OmnitureReporting omniture = new OmnitureReporting(getActivity());
				omniture.trackPage(mOmniturePrefix, getOmnitureMapsArray(resort));
			}
		}
	};
	
	private View.OnClickListener onEnlargeButtonClick = new View.OnClickListener() { 
		public void onClick(View v) {
			// The resort is looked up before the flag flips, but getOmnitureMapsArray reads the
			// flag at the end, so the tracked page shows the new state: after enlarging it is
			// {"Maps", name, "Full Screen"}.
			Resort resort = Resort.getById(getActivity(), UserPrefs.getSelectedResortId(getActivity()));
			if (mIsMapViewExpanded) { // shrink the map view
				mIsMapViewExpanded = false;
				toggleControlsVisibility(View.VISIBLE);

				Activity activity = getActivity();
				if (activity instanceof DashboardActivity) {
                    DashboardActivity dashActivity = (DashboardActivity) activity;
					// Paging is turned back on when the map shrinks; it is turned off while the
					// map is expanded.
					dashActivity.setPagingEnabled(true);
                    dashActivity.leaveFullscreenMap();
				} else if (activity instanceof MapsActivity) {
					MapsActivity mapsActivity = (MapsActivity) activity;
					mapsActivity.leaveFullscreenMap();
				}

				if (mTouchToggles) {
					mTouchView.toggleTouch(false);
				}
				((ImageButton) v).setImageResource(R.drawable.enlarge_button);
			} else { // enlarge the map view
				mIsMapViewExpanded = true;
				toggleControlsVisibility(View.GONE);

                Activity activity = getActivity();
                if (activity instanceof DashboardActivity) {
                    DashboardActivity dashActivity = (DashboardActivity) activity;
                    dashActivity.setPagingEnabled(false);
					dashActivity.enterFullscreenMap();
				} else if (activity instanceof MapsActivity) {
					MapsActivity mapsActivity = (MapsActivity) activity;
					mapsActivity.enterFullscreenMap();
				}

				if (mTouchToggles) {
					mTouchView.toggleTouch(true);
				}
				((ImageButton)v).setImageResource(R.drawable.minimize_button);
			}
			
			OmnitureReporting omniture = new OmnitureReporting(getActivity());
			omniture.trackPage(mOmniturePrefix, getOmnitureMapsArray(resort));
		} 
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container.
		mView = inflater.inflate(R.layout.mountain_dashboard_fragment, container, false);
		
		mFaceButton1 = (Button) mView.findViewById(R.id.face_button_1);
		mFaceButton2 = (Button) mView.findViewById(R.id.face_button_2);
		mFaceButton3 = (Button) mView.findViewById(R.id.face_button_3);
		mButtonBar = (LinearLayout) mView.findViewById(R.id.faces_button_bar);
		mTouchView = (WebImageTouchView) mView.findViewById(R.id.mountain_face_webimagetouchview);
		mComingSoonLabel = (TextView) mView.findViewById(R.id.comingSoonLabel);		// Coming Soon view
		mPromoDisplay = (PromoDisplay) mView.findViewById(R.id.mountain_promo);
		// The promo is tracked under its own Dashboard/Maps page name, not under mOmniturePrefix.
		mPromoDisplay.setOmniturePrefix(OmnitureReporting.joinPages(new String[]{"Dashboard", "Maps"}));		// used for the promo tracking

		// Touch starts off; it is turned on by enableTouch or by enlarging the map while
		// mTouchToggles is set.
		mTouchView.toggleTouch(false);
		
		mFaceButton1.setOnClickListener(onFaceButtonClick);
		mFaceButton2.setOnClickListener(onFaceButtonClick);
		mFaceButton3.setOnClickListener(onFaceButtonClick);
		
		mMinimizeButton = (ImageButton) mView.findViewById(R.id.minimize_button);
		mMinimizeButton.setOnClickListener(onEnlargeButtonClick);

		mMountainPicker = (MountainPicker) mView.findViewById(R.id.mountain_picker);
		mMountainPicker.setMountainChangedListener(mountainChangeListener);
		
		int resortId = UserPrefs.getSelectedResortId(getActivity());
		// 0 means no resort has been selected yet.
		if (resortId != 0) {
			Resort defaultResort = Resort.getById(getActivity(), resortId);
			updateWithResort(defaultResort);
		} else {
			// No resort is selected, so fall back to resort 1 and store it as the selection
			Resort beaverCreek = Resort.getById(getActivity(), 1);
			updateWithResort(beaverCreek);
			UserPrefs.setSelectedResortId(getActivity(), 1);
		}
		
		mIsMapViewExpanded = false;
		
		return mView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

        // Release the map bitmap
        mTouchView.setImageBitmap(null);
	}
	
	// This will enable touch on the map
	public void enableTouch() {
		mTouchView.toggleTouch(true);
	}
	
	/**
	 * toggles is unboxed into a boolean field, so it must not be null.
	 */
	public void setTouchToggles(Boolean toggles) {
		mTouchToggles = toggles;
	}
	
	/**
	 * Removes the promo's content and sets mPromoDisabled, so later expand and shrink cycles keep
	 * it hidden.
	 */
	public void removePromo() {
		mPromoDisplay.setDisabled(true);
		mPromoDisplay.removeAllViews();
		mPromoDisabled = true;
	}
	
	private void updateWithResort(Resort resort) {
		Object[] faces = resort.getFaces().toArray();
		
		// A resort with no faces leaves the whole view exactly as it was.
		if (faces.length == 0) { return; }
		
		// The same three button objects are reused, and a view that already has a parent cannot be
		// added again, so the bar must be cleared first.
		mButtonBar.removeAllViews();
		
		// This resort shows the coming-soon label instead of the map, and gets no image update or
		// page tracking.
		if (resort.getId() == Resort.RESORT_KIRKWOOD) {		// resort without maps yet
			mComingSoonLabel.setVisibility(View.VISIBLE);
			mTouchView.setVisibility(View.GONE);
			mMinimizeButton.setVisibility(View.GONE);
		} else {
			mComingSoonLabel.setVisibility(View.GONE);
			mTouchView.setVisibility(View.VISIBLE);
			mMinimizeButton.setVisibility(View.VISIBLE);

			// Only 2 or 3 faces fill the bar; any other count leaves the bar empty but still shows
			// the first face's map.
			switch (faces.length) {
				case 2:
					mFaceButton1.setText(getSpacePaddedString(((ResortFace) faces[0]).getName()));
					mFaceButton1.setTag(((ResortFace) faces[0]).getId());
					
					mFaceButton2.setText(getSpacePaddedString(((ResortFace) faces[1]).getName()));
					mFaceButton2.setTag(((ResortFace) faces[1]).getId());
		
					mButtonBar.addView(mFaceButton1);
					mButtonBar.addView(mFaceButton2);
					break;
				case 3:
					mFaceButton1.setText(getSpacePaddedString(((ResortFace) faces[0]).getName()));
					mFaceButton1.setTag(((ResortFace) faces[0]).getId());
					
					mFaceButton2.setText(getSpacePaddedString(((ResortFace) faces[1]).getName()));
					mFaceButton2.setTag(((ResortFace) faces[1]).getId());
					
					mFaceButton3.setText(getSpacePaddedString(((ResortFace) faces[2]).getName()));
					mFaceButton3.setTag(((ResortFace) faces[2]).getId());
					
					mButtonBar.addView(mFaceButton1);
					mButtonBar.addView(mFaceButton2);
					mButtonBar.addView(mFaceButton3);
					break;
				default:
					break;
			}

			// The first face is shown by default after each resort change.
			updateImageWithFaceId(((ResortFace) faces[0]).getId());

            OmnitureReporting omniture = new OmnitureReporting(getActivity());
            omniture.trackPage(mOmniturePrefix, getOmnitureMapsArray(resort));
		}
	}
	
	private String getSpacePaddedString(String string) {
		return " " + string + " ";
	}

	
	private void updateImageWithFaceId(int id) {
		// For example, face id 12 gives "face_map_12", which is resolved as a Resort.TYPE_DRAWABLE
		// resource in Resort.PACKAGE.
		String file = String.format(FACE_MAP_FORMAT, id);
		Resources res = getActivity().getResources();
		mTouchView.setDrawableImage(res.getIdentifier(file, Resort.TYPE_DRAWABLE, Resort.PACKAGE));
	}
	
	protected void updateMap(Resort resort) {
		Object[] faces = resort.getFaces().toArray();
		if (faces.length == 0) { return; }
	}
	
	// Shows or hides the mountain picker, the face buttons and the promo
	private void toggleControlsVisibility(int toggle) {
		// Toggle the view of the mountain picker
		mMountainPicker.setVisibility(toggle);
		
		// Toggle the face buttons
		mButtonBar.setVisibility(toggle);
		
		// Toggle the promo, if they haven't removed it yet
		if (!mPromoDisabled) {
			mPromoDisplay.setVisibility(toggle);
		}
	}
	
	// Omniture data section:
	private String[] getOmnitureMapsArray(Resort resort) {
		String[] ret;
		// A null resort or one with an empty name is tracked as just {"Maps"}; otherwise the
		// resort name is added, plus "Full Screen" when the map is expanded.
		if (resort == null || resort.getName().equals("")) {
			ret = new String[] {"Maps"};
		} else if (mIsMapViewExpanded) {
			ret = new String[] {"Maps", resort.getName(), "Full Screen"};
		} else {
			ret = new String[] {"Maps", resort.getName()};
		}
		return ret;
	}

	public void setOmniturePrefix(String newPrefix) {
		mOmniturePrefix = newPrefix;
	}
}
