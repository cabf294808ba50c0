/*
 * Shows the selected resort's name with a button that opens a dialog listing all resorts,
 * optionally headed by an "All" entry with id 0. The initial selection comes from UserPrefs.
 * Picking a different row writes the new id back to UserPrefs and notifies the registered
 * listener. The dialog's adapter and its click handler share the same resorts list, so a dialog
 * position maps directly to a list index.
 */
package com.obrenix.epicmix.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.utils.UserPrefs;

import java.util.List;

public class MountainPicker extends RelativeLayout {

	/**
	 * Declared before mountainPickerAdapter because field initializers run in order, so the list
	 * already exists when the adapter wraps it.
	 */
	private final List<Resort> resorts = Resort.getAll(getContext());
	/**
	 * Holds a resort id, or 0 when "All" is selected.
	 */
	private int mSelectedMountainId = -1;
	private boolean mEnableAll = false;
	private ImageButton mButton;
	private TextView mTitle;
	private OnMountainChangedListener mMountainChangedListener;

	public MountainPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflate the mountain_picker layout
		LayoutInflater xmlInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		xmlInflater.inflate(R.layout.mountain_picker, this);

		// enableAll is read from the view's XML attributes and defaults to false.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MountainPicker);
		// When true, an "All" entry with id 0 is offered.
		mEnableAll = a.getBoolean(R.styleable.MountainPicker_enableAll, false);
		a.recycle();

		// Inserted at index 0 after the adapter is built; the adapter wraps this same list, so the
		// "All" row still appears first in the dialog.
		if (mEnableAll) {
			Resort resort = Resort.createInstance(context);
			resort.setId(0);
			resort.setName("All");
			resorts.add(0, resort);
		}

		mTitle = (TextView) findViewById(R.id.mountain_title);
		
		// A stored id of 0 is only kept when "All" is offered.
		mSelectedMountainId = UserPrefs.getSelectedResortId(context);
		if (mSelectedMountainId == 0 && !mEnableAll) {
			// "All" is not offered, fall back to resort id 1
			mSelectedMountainId = 1;
		}
		Resort currentSelectedMountain = Resort.getById(context, mSelectedMountainId);
		
		// When no resort matches the id (as for id 0), the title falls back to "All".
		if (currentSelectedMountain != null) {
    		mTitle.setText(currentSelectedMountain.getName());
		} else {
		    mTitle.setText("All");
		}

		mButton = (ImageButton) findViewById(R.id.mountain_button);
		mButton.setOnClickListener(changeMountainListener);
	}

	public int getSelectedMountainId() {
		return mSelectedMountainId;
	}

	public Resort getSelectedMountain() {
		return Resort.getById(getContext(), mSelectedMountainId);
	}

	public CharSequence getSelectedMountainTitle() {
		return mTitle.getText();
	}

	public void setMountainChangedListener(OnMountainChangedListener listener) {
		mMountainChangedListener = listener;
	}

	/**
	 * Builds and shows a fresh dialog on every tap, backed by the shared adapter.
	 */
	private OnClickListener changeMountainListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			AlertDialog.Builder b = new AlertDialog.Builder(getContext());
			b.setAdapter(mountainPickerAdapter, dialogOnClickListener);
			AlertDialog alert = b.create();
			alert.show();
		}
	};

	private DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int item) {
			// item is the dialog row index, and it indexes resorts directly because the adapter
			// shows that same list in the same order.
			Resort resort = resorts.get(item);
			int newSelectedId = resort.getId();
			mTitle.setText(resort.getName());
			// Re-picking the current resort only refreshes the title; prefs and the listener are
			// untouched.
			if (newSelectedId != mSelectedMountainId) {
			    // Need to update the selected resort
				UserPrefs.setSelectedResortId(getContext(), newSelectedId);
				mSelectedMountainId = newSelectedId;
				if (mMountainChangedListener != null) 
					mMountainChangedListener.onChange(newSelectedId);
			}
			dialog.dismiss();
		}
	};

	/**
	 * Builds each dialog row, highlighting the selected resort and marking the user's check-in
	 * resort.
	 */
	private ArrayAdapter<Resort> mountainPickerAdapter = new ArrayAdapter<Resort>(getContext(),
			R.layout.mountain_picker_list_item, resorts) {
        // Fetched once from the application on the first getView and then reused.
        private User mUser;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    Context ctx = getContext();
		    EpicApplication epicApp = (EpicApplication)ctx.getApplicationContext();
		    if (mUser == null) {
		        mUser = epicApp.getCurrentUser();
		    }
		    
		    Resort checkInResort = null;
		    if (mUser != null) {
                checkInResort = mUser.getCurrentResort();
           }
		    
			LayoutInflater xmlInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (convertView == null) {
			    convertView = xmlInflater.inflate(R.layout.mountain_picker_list_item, null);

				holder = new ViewHolder();
				holder.container = (LinearLayout) convertView.findViewById(R.id.container);
				holder.mountainIcon = (ImageView) convertView.findViewById(R.id.mountain_icon);
				holder.mountainName = (TextView) convertView.findViewById(R.id.mountain_name);
				holder.currentMountainPin = (ImageView) convertView.findViewById(R.id.current_mountain_pin);
				convertView.setTag(holder);
			}
			else {
			    holder = (ViewHolder) convertView.getTag();
			}

			Resort resort = getItem(position);
			holder.mountainIcon.setImageDrawable(resort.getGrayLogo(ctx));
			holder.mountainName.setText(resort.getName());

			// The check-in pin is shown only on a real resort row (not "All"), for a non-guest
			// user, when that row is the user's current resort.
			if (resort.getId() != 0 && !epicApp.isGuest() && checkInResort != null && checkInResort.getId() == resort.getId()) {
			    holder.currentMountainPin.setVisibility(View.VISIBLE);
			    // Uses the white icon when the pin sits on the blue selected-row background.
			    if (resort.getId() == mSelectedMountainId) {
			        holder.currentMountainPin.setImageDrawable(ctx.getResources().getDrawable(R.drawable.mix_checkin_icon_white));
			    }
			    else {
			        holder.currentMountainPin.setImageDrawable(ctx.getResources().getDrawable(R.drawable.mix_checkin_icon));
			    }
			}
			else {
		          holder.currentMountainPin.setVisibility(View.GONE);
			}
			
			// Every property set in this branch is reset in the else branch, so recycled rows
			// never keep a stale highlight.
			if (resort.getId() == mSelectedMountainId) {
				holder.container.setBackgroundColor(getResources().getColor(R.color.BlueBackground));
				holder.mountainIcon.setImageDrawable(resort.getWhiteLogo(ctx));
				holder.mountainName.setTextColor(Color.WHITE);
			} else {
				holder.container.setBackgroundColor(Color.WHITE);
				holder.mountainIcon.setImageDrawable(resort.getGrayLogo(ctx));
				holder.mountainName.setTextColor(getResources().getColor(R.color.LightGrayText));
			}

			return convertView;
		}

		// Reassigned on every getView call, so it only means something within a single call.
		ViewHolder holder;
		
		class ViewHolder {
			LinearLayout container;
			ImageView mountainIcon;
			TextView mountainName;
	        ImageView currentMountainPin;
		}
		
	};

	/**
	 * Receives the new resort id (0 for "All") only when the selection actually changes.
	 */
	public interface OnMountainChangedListener {
		void onChange(int resortId);
	}

}
