/*
 * Shows pins in rows of three through GroupedItemsAdapter, each cell inflated from a caller-given
 * layout with the pin's name, its image and, optionally, a tiled pattern background. Pins come
 * either bare from setPins or wrapped from setAwardedPins, which also keeps the awarded entries in
 * a parallel list so each position maps to its earn date. A tap goes to the OnPinTapListener if
 * one is set. Otherwise it opens the pin details screen with the pin id, the mountain, the earn
 * date when known and the reporting prefix. Image and pattern downloads stop while downloading is
 * toggled off.
 */
package com.obrenix.epicmix.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raptureinvenice.webimageview.image.WebImageView;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.activities.PinDetailsActivity;
import com.obrenix.epicmix.data.AwardedPin;
import com.obrenix.epicmix.data.Pin;
import com.obrenix.epicmix.graphics.BackgroundWebImageManager;
import com.obrenix.epicmix.utils.OmnitureReporting;

import java.util.ArrayList;
import java.util.List;

public class PinAdapter extends GroupedItemsAdapter<Pin> {
	/**
	 * The layout resource inflated for each cell.
	 */
	private int mResourceId;
	private BackgroundWebImageManager mBackgroundWebImageManager;
	private boolean mShowBackground;
	private OnPinTapListener mPinTapListener;
	private String mMountain;
	private String mOmniturePrefix = "";

	// Kept in step with the adapter items so that each position's earn date
	// can be looked up.
	private ArrayList<AwardedPin> mAwardedPins = new ArrayList<AwardedPin>();

	private boolean mDownloadImages = true;

	public PinAdapter(Context context, int textViewResourceId,
			boolean showBackground, boolean downloadImages) {
		super(context);
		mShowBackground = showBackground;
		mResourceId = textViewResourceId;
		// The shared manager comes from getInstance rather than being created here.
		mBackgroundWebImageManager = BackgroundWebImageManager.getInstance();
		mDownloadImages = downloadImages;
	}

	public void toggleDownloadImages(boolean downloadImages) {
		mDownloadImages = downloadImages;
		notifyDataSetChanged();
	}

	public void setOnPinTapListener(OnPinTapListener listener) {
		mPinTapListener = listener;
	}

	public void setPins(List<Pin> pins) {
		this.clear();

		// Emptied so that no earn dates from an earlier awarded list get matched to these bare
		// pins.
		mAwardedPins.clear();

		for (Pin pin : pins) {
			add(pin);
		}

		notifyDataSetChanged();
	}

	public void setAwardedPins(List<? extends AwardedPin> pins) {
		this.clear();
		mAwardedPins.clear();
		// Filled in the same order as the pins are added below, so index i refers to the same pin
		// in both lists.
		mAwardedPins.addAll(pins);
		for (AwardedPin awardedPin : pins) {
			Pin pin = awardedPin.getPin();
			add(pin);
		}
		notifyDataSetChanged();
	}

	public void setMountain(String mountain) {
		mMountain = mountain;
	}

	public String getMountain() {
		return mMountain;
	}
	
	public AwardedPin getAwardedPinItem(int position) {
		// Positions past the awarded list give null, which is every position after setPins.
		return position < mAwardedPins.size() ? mAwardedPins.get(position) : null;
	}

	@Override
	public View getItemView(int position, View convertItem, ViewGroup parent) {
		View pinView = convertItem;

		// A recycled cell is reused as is; its child views are looked up by id again on each bind
		// instead of being cached.
		if (pinView == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			pinView = vi.inflate(mResourceId, parent, false);
		}

		final AwardedPin awardedPin = getAwardedPinItem(position);
		final Pin pin = getItem(position);

		TextView name = (TextView) pinView.findViewById(R.id.pin_name);
		WebImageView image = (WebImageView) pinView
				.findViewById(R.id.pin_image);

		// INVISIBLE keeps the cell's space, so the row keeps its slot width.
		if (pin == null) {
			pinView.setVisibility(View.INVISIBLE);
		} else {
			pinView.setVisibility(View.VISIBLE);
			if (name != null) {
				name.setText(pin.getName());
			} else {
				// A layout with no pin_name view only logs the position, the count and the pin
				// name; the image and background are still bound.
				Log.i("EPIC", "Null name found at " + position
						+ ".  Count is " + getRealCount());
				Log.i("EPIC", "Pin Info: " + pin.getName());
			}

			if (mDownloadImages) {
				image.setImageWithURL(
						getContext(),
						pin.getImageUrl(),
						getContext().getResources().getDrawable(
								R.drawable.pin_placeholder_small));
			} else {
				// Binds a null URL with the same placeholder, so the cell does not keep the image
				// of a pin it showed before.
				image.setImageWithURL(
						getContext(),
						null,
						getContext().getResources().getDrawable(
								R.drawable.pin_placeholder_small));
			}
		}

		if (mShowBackground && pin != null
				&& !TextUtils.isEmpty(pin.getPatternUrl())) {
			// The pin_background drawable goes on first. The pattern is fetched only while
			// downloading is on, and is handed this cell with REPEAT tiling.
			pinView.setBackgroundDrawable(this.getContext().getResources()
					.getDrawable(R.drawable.pin_background));
			if (mDownloadImages) {
				mBackgroundWebImageManager.downloadURL(
						getContext(),
						pin.getPatternUrl(),
						pinView, -1, Shader.TileMode.REPEAT);
			}
		} else {
			// Clears any background a recycled cell kept from a pin that had a pattern.
			pinView.setBackgroundColor(Color.TRANSPARENT);
		}

		// Rebound on every call, so the listener captures this position's pin and awarded pin.
		pinView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Pin pinItem;
				// Prefers the awarded entry's own pin, which setAwardedPins also stored as the
				// item at this position.
				if (awardedPin == null) {
					pinItem = pin;
				} else {
					pinItem = awardedPin.getPin();
				}

				if (PinAdapter.this.mPinTapListener != null) {
					// The listener gets the item pin rather than pinItem, and gets a null
					// awardedPin after setPins.
					PinAdapter.this.mPinTapListener.onPinTap(v, pin,
							awardedPin);
				} else {
					if (awardedPin != null) {
						pinItem = awardedPin.getPin();
					}
					// Without a pin there is no id to open, so the tap does nothing.
					if (pin == null) {
						return;
					}

					Intent intent = new Intent(getContext(),
							PinDetailsActivity.class);
					intent.putExtra(PinDetailsActivity.EXTRA_PIN_ID, pinItem.getId());
					intent.putExtra(PinDetailsActivity.EXTRA_MOUNTAIN, mMountain);
					if (awardedPin != null) {
						intent.putExtra(PinDetailsActivity.EXTRA_EARNED_DATE,
								awardedPin.getEarnDate());
					}

					// The prefix is read when the tap happens, so a later setOmniturePrefix also
					// applies to cells that are already bound.
					intent.putExtra(OmnitureReporting.EXTRA_PREFIX, getOmniturePrefix());
					
					getContext().startActivity(intent);
				}
			}
		});

		return pinView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows report disabled; taps are handled by each cell's own listener instead.
		return false;
	}

	/**
	 * Sets up prefix string used for OmnitureMeasurement functions
	 */
	public void setOmniturePrefix(String prefix) {
		mOmniturePrefix = prefix;
	}

	/**
	 * Get up prefix string used for OmnitureMeasurement functions
	 */
	public String getOmniturePrefix() {
		return mOmniturePrefix;
	}

	/**
	 * Callback that, when set, replaces the default opening of the detail screen.
	 */
	public static interface OnPinTapListener {
		public void onPinTap(View view, Pin pin, AwardedPin awardedPin);
	}
}
