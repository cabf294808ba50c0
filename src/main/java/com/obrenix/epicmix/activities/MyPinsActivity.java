/*
 * Lists pins, either the user's earned pins or every pin, optionally limited to the resort chosen
 * in a mountain picker. Guests only get the all-pins view because the earned/all switcher is
 * hidden for them. Signed-in users also start a UserPinsController refresh, whose listener keeps
 * mPendingNetwork and mNoNetwork up to date. A mountain change, a switcher change or a finished
 * request all go through updatePins, which fills the adapter and chooses between the list and the
 * CTA. trackCurrentPinsPage then reports the page and gives the adapter its analytics prefix.
 */
package com.obrenix.epicmix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.ActionBar;
import com.obrenix.epicmix.adapters.PinAdapter;
import com.obrenix.epicmix.data.Pin;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.data.UserPin;
import com.obrenix.epicmix.networking.controllers.PinsController;
import com.obrenix.epicmix.networking.controllers.UserPinsController;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;
import com.obrenix.epicmix.utils.OmnitureReporting;
import com.obrenix.epicmix.widgets.MountainPicker;

import java.util.List;

public class MyPinsActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

	private TextView mCtaText;
	private MountainPicker mMountainPicker;

	/**
	 * True selects the earned-pins view; it starts true and afterwards mirrors whether the earned
	 * button is checked.
	 */
	private boolean mMyPinsViewType = true;

	private RadioGroup mGroup;
	private RadioButton mMyPinsButton;
	private ActionBar mActionBar;

	private ListView mPinListView;
	private PinAdapter mPinAdapter;
	private SimpleListListener<UserPin> mUserPinsListener;

	private Resort mSelectedResort;

	private boolean mIsGuest = true;
	/**
	 * mPendingNetwork holds back the empty-list CTA while user pins load; mNoNetwork makes the CTA
	 * show the no-network text.
	 */
	private boolean mPendingNetwork = false;
	private boolean mNoNetwork = false;

	private MountainPicker.OnMountainChangedListener mountainChangedListener = new MountainPicker.OnMountainChangedListener() {
		@Override
		public void onChange(int newId) {
			mSelectedResort = Resort.getById(MyPinsActivity.this, newId);
			updatePins();
			trackCurrentPinsPage();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_pins);

		mActionBar = (ActionBar) getSupportFragmentManager().findFragmentById(R.id.action_bar);
		
		mMountainPicker = (MountainPicker) findViewById(R.id.mountain_picker);		
		mMountainPicker.setMountainChangedListener(mountainChangedListener);
		
		mPinListView = (ListView) findViewById(R.id.pin_grid); 
		mPinAdapter = new PinAdapter(this, R.layout.pin_grid_item, true, true);
		mPinListView.setAdapter(mPinAdapter);

		mGroup = (RadioGroup) findViewById(R.id.pin_switcher);
		mGroup.setOnCheckedChangeListener(this);
		mMyPinsButton = (RadioButton) mGroup.findViewById(R.id.earned_pins_button);

		mCtaText = (TextView) findViewById(R.id.cta_text);
		
		// A picker id of 0 means no mountain is chosen, leaving mSelectedResort null so every
		// resort is included.
		int selectedResortId = mMountainPicker.getSelectedMountainId();
		if (selectedResortId != 0) {
			mSelectedResort = Resort.getById(this, selectedResortId);
		}

		mIsGuest = getEpicApplication().isGuest();
		if (mIsGuest) {
			mGroup.setVisibility(View.GONE);
		} else {
			mGroup.setVisibility(View.VISIBLE);
		}

		// The pin catalogue is requested for guests and users alike, with no listener, so its
		// completion does not refresh this screen.
		new PinsController(this).retrievePins();

		if (!mIsGuest) {
			mUserPinsListener = new UserPinsListener();

			UserPinsController controller = new UserPinsController(this);
			controller.addListener(mUserPinsListener);
			User user = getEpicApplication().getCurrentUser();
			// A null result means no refresh was started; mNoNetwork then follows whether the
			// previous throttled refresh succeeded.
			if (controller.refreshPins(user) == null) {
				if (controller.didPreviousThrottleSucceed(user)) {
					mNoNetwork = false;
				} else {
					mNoNetwork = true;
				}
			}
		}

		updatePins();
		trackCurrentPinsPage();
	}

	/**
	 * Earned view: a null or empty list shows the CTA unless a request is pending, and the list is
	 * still handed to the adapter. All-pins view: pins for the chosen resort, or all pins, and the
	 * CTA is always hidden.
	 */
	private synchronized void updatePins() {
		
		if (!mIsGuest && mMyPinsViewType) {
			// Show all awarded pins
			User user = getEpicApplication().getCurrentUser();
			List<UserPin> userPins = UserPin.getByUser(this, user, mSelectedResort);

			if (userPins == null || userPins.isEmpty()) {
				if (!mPendingNetwork) {
					showCta();
				}
			} else {
				hideCta();
			}

			mPinAdapter.setAwardedPins(userPins);
		} else {
			// Show all pins
			if (mSelectedResort == null) {
				mPinAdapter.setPins(Pin.getAll(this));
				mPinAdapter.setMountain(null);
			} else {
				mPinAdapter.setPins(Pin.getByResort(this, mSelectedResort));
				mPinAdapter.setMountain(mSelectedResort.getName());
			}
			hideCta();
		}

		// Applies the resort name in both branches, so the earned view is also labelled with the
		// chosen mountain.
		mPinAdapter.setMountain(mSelectedResort != null ? mSelectedResort.getName() : null);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Reads the earned button rather than checkedId; any other checked button means the
		// all-pins view.
		mMyPinsViewType = mMyPinsButton.isChecked();
		updatePins();
		trackCurrentPinsPage();
	}

	private void trackCurrentPinsPage() {
		// The defaults hold if the earned button is missing; example: all pins with no resort
		// gives the pages "Pins", "All", "All".
		String omnitureCurrentPage = "Earned";
		String omnitureCurrentMountain = "All";
		if (mMyPinsButton != null) {
			if (mMyPinsButton.isChecked()) {
				omnitureCurrentPage = "Earned";
			} else {
				omnitureCurrentPage = "All";
			}
		}

		if (mSelectedResort != null) {
			omnitureCurrentMountain = mSelectedResort.getName();
		}
		
		OmnitureReporting omniture = new OmnitureReporting(this);
		String[] omniturePages = new String[] { "Pins", omnitureCurrentPage, omnitureCurrentMountain };
		omniture.trackPage(omniturePages);

		String omniturePrefix = OmnitureReporting.joinPages(omniturePages);
		mPinAdapter.setOmniturePrefix(omniturePrefix);
	}

	private void showCta() {
		
		if (mNoNetwork) {
			mCtaText.setText(R.string.cta_no_network);
		} else {
			if (mSelectedResort == null) {
				mCtaText.setText(R.string.cta_no_pins);
			} else {
				// The selected resort's name fills the format placeholder of the
				// no-pins-on-mountain text.
				mCtaText.setText(String.format(getString(R.string.cta_no_pins_on_mountain), mSelectedResort.getName()));
			}
		}
		
		mPinListView.setVisibility(View.GONE);
		mCtaText.setVisibility(View.VISIBLE);
	}

	private void hideCta() {
		
		mPinListView.setVisibility(View.VISIBLE);
		mCtaText.setVisibility(View.GONE);
	}

	private class UserPinsListener implements SimpleListListener<UserPin> {

		@Override
		public void listReceived(List<UserPin> data) {
			// Not implemented
		}

		@Override
		public void dataRequestStarted() {
			MyPinsActivity.this.mActionBar.addDataRequest();
			// Set before the request runs and cleared in dataRequestFinished before updatePins, so
			// an empty result can only show the CTA once loading is over.
			mPendingNetwork = true;
			mNoNetwork = false;
		}

		@Override
		public void dataRequestFailed() {
			// Only records the failure; the no-network CTA appears when dataRequestFinished calls
			// updatePins.
			mNoNetwork = true;
		}

		@Override
		public void dataRequestFinished() {
			MyPinsActivity.this.mActionBar.removeDataRequest();
			mPendingNetwork = false;
			updatePins();
		}
	}
}
