/*
 * Shows one pin's image, name, points and description, looked up by the pin id in the starting
 * intent, plus either the date it was earned or the resorts where it is available. If the lookup
 * fails, nothing on the screen is filled in and the share button does nothing. Sharing goes
 * through a dialog of options that creates a ShareController with this activity as its
 * OnShareListener; activity results are forwarded to that controller until shareFinished clears
 * it.
 */
package com.obrenix.epicmix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raptureinvenice.webimageview.image.WebImageView;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.ActionBar;
import com.obrenix.epicmix.data.Pin;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.graphics.BackgroundWebImageManager;
import com.obrenix.epicmix.networking.controllers.ShareController;
import com.obrenix.epicmix.utils.AlertUtils;
import com.obrenix.epicmix.utils.DateUtils;
import com.obrenix.epicmix.utils.OmnitureReporting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PinDetailsActivity extends BaseActivity implements ShareController.OnShareListener {
	/**
	 * Optional extras: a Serializable Date marks the pin as earned, choosing the earned text and
	 * user-pin sharing; the mountain string is passed to both share calls.
	 */
	public static final String EXTRA_PIN_ID = "pin_id";
	public static final String EXTRA_EARNED_DATE = "earned_date";
	public static final String EXTRA_MOUNTAIN = "mountain";

	private ActionBar mActionBar;
	
	private Pin mPin;
	private Date mEarnedDate;
	
	private String mMountain;
	
	private ShareController mShareController;
	private ImageButton mSharingButton;
	
	//	True while the activity is resumed, so share alerts are only shown then
	private boolean mRunning;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pin_details);
		
		mActionBar = (ActionBar) getSupportFragmentManager().findFragmentById(R.id.action_bar);
		
		Intent intent = getIntent();
		
		// Any exception from the lookup is swallowed, leaving mPin null, and then the rest of
		// onCreate is skipped.
		try {
			mPin = Pin.getById(this, intent.getIntExtra(EXTRA_PIN_ID, 0));
		} catch (Exception ex) {}
		
		if(mPin != null) {			
			if(intent.hasExtra(EXTRA_EARNED_DATE))
				mEarnedDate = (Date) intent.getSerializableExtra(EXTRA_EARNED_DATE);
			
			if(intent.hasExtra(EXTRA_MOUNTAIN))
				mMountain = intent.getStringExtra(EXTRA_MOUNTAIN);
			
			//	Sharing button
			mSharingButton = (ImageButton) findViewById(R.id.share_button);
			// Guests get no share button.
			if(getEpicApplication().isGuest())
				mSharingButton.setVisibility(View.GONE);
			
			WebImageView imageView = (WebImageView) findViewById(R.id.pin_image);
			
			TextView textTitle = (TextView) findViewById(R.id.pin_title);
			TextView textSubtitle = (TextView) findViewById(R.id.pin_subtitle);
			TextView textDescription = (TextView) findViewById(R.id.pin_description);
			TextView textEarnedOrAvailableDescription = (TextView) findViewById(R.id.pin_earned_available_description);
			
			imageView.setImageWithURL(this, mPin.getImageUrl(), getResources().getDrawable(R.drawable.pin_placeholder));
			
			textTitle.setText(mPin.getName());
			textSubtitle.setText(mPin.getPoints() + " POINTS");
			textDescription.setText(mPin.getDescription());
			
			// The earned date is written with the month name in full, the day without a leading
			// zero and a four-digit year, in the time zone DateUtils supplies.
			if(mEarnedDate != null) {
				SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy");
				format.setTimeZone(DateUtils.getDefaultTimeZone());
				
				textEarnedOrAvailableDescription.setText("Earned on " + format.format(mEarnedDate));
			} else {
				// Without an earned date, the resorts offering the pin are joined with ", " using
				// each Resort's toString; with none, the text view keeps its layout text.
				List<Resort> resorts = Resort.getByPinAvailability(this, mPin);
				
				if(resorts != null && resorts.size() > 0) {
					String availAtText = TextUtils.join(", ", resorts);
					
					textEarnedOrAvailableDescription.setText("Available at: " + availAtText);
				}
			}
			
			LinearLayout holder = (LinearLayout) findViewById(R.id.holder);
			// The local background is set first, so the holder has one before the pin's pattern
			// image is requested for it.
			holder.setBackgroundResource(R.drawable.pin_background);
			
			BackgroundWebImageManager.getInstance().downloadURL(this, mPin.getPatternUrl(), holder, -1, null);
			
			// The tracking prefix is optional and defaults to empty.
			String prefix = "";
			if(intent.hasExtra(OmnitureReporting.EXTRA_PREFIX))
				prefix = intent.getStringExtra(OmnitureReporting.EXTRA_PREFIX);
			
			OmnitureReporting omniture = new OmnitureReporting(this);
			omniture.trackPage(prefix, new String[]{"Pin", mPin.getName()});
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mRunning = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		mRunning = false;
	}
	
	public void onShareButtonClick(View v) {
		// A pin that could not be loaded has nothing to share.
		if(mPin == null)
			return;
		
		// Stays disabled until shareFinished, so repeated taps cannot open a second share dialog.
		mSharingButton.setEnabled(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The chosen option's index selects the controller type; a pin with an earned date is
		// shared as the user's own pin, otherwise as a general pin.
		builder.setItems(ShareController.SHARE_OPTIONS, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mShareController = ShareController.newShareController(PinDetailsActivity.this, which);
				mShareController.setOnShareListener(PinDetailsActivity.this);
				if(mEarnedDate == null)
					mShareController.sharePin(mPin, mMountain);
				else {
					mShareController.shareUserPin(mPin, mMountain);
				}
			}
		});

		// Dismissing the dialog without a choice re-enables the button through shareFinished.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				shareFinished();
			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Results reach the controller only during a share; once shareFinished has cleared it,
		// they stop at the base class.
		if(mShareController != null) {
			mShareController.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	public void shareSuccess() {
		if(mRunning) {
			AlertUtils.displayAlert(this, null, getResources().getString(R.string.share_pin_success), "OK");
		}
	}

	public void shareFailure() {
		if(mRunning) {
			AlertUtils.displayAlert(this, null, getResources().getString(R.string.cta_no_network), "OK");
		}
	}

	public void shareFinished() {
		// Dropping the controller ends result forwarding and lets the next tap create a new one.
		mSharingButton.setEnabled(true);
		mShareController = null;
	}
	
	@Override
	public void dataRequestStarted() {
		mActionBar.addDataRequest();
	}

	@Override
	public void dataRequestFailed() {}

	@Override
	public void dataRequestFinished() {
		mActionBar.removeDataRequest();
	}
}
