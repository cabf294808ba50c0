/*
 * Lists road cameras, each row inflated from a layout with the camera name, the road condition
 * text and a web image of the camera's view. Each row stores its looked-up child views in a holder
 * kept as its tag, so recycled rows reuse them. Images load from each condition's URL only while
 * downloading is on, and toggleDownloadImages redraws the list after the switch.
 */
package com.obrenix.epicmix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raptureinvenice.webimageview.image.WebImageView;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.data.RoadCondition;

import java.util.List;

public class RoadConditionAdapter extends ArrayAdapter<RoadCondition> {	
	
	private boolean mDownloadImages = true;
	
	public RoadConditionAdapter(Context context, boolean downloadImages) {
		super(context, 0);
		mDownloadImages = downloadImages;
	}

	public void setRoadConditions(List<RoadCondition> roadConditions) {
		// Replaces every entry, and null leaves the list empty. ArrayAdapter's clear and add
		// notify listeners themselves unless notify-on-change has been turned off.
		this.clear();
		if (roadConditions != null) {
			for (RoadCondition roadCondition : roadConditions) {
				this.add(roadCondition);
			}
		}
	}
	
	public void toggleDownloadImages(boolean downloadImages) {
		mDownloadImages = downloadImages;
		// The redraw rebinds the visible rows, so they pick up the new setting at once.
		notifyDataSetChanged();
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Every row reports disabled, so none can be selected.
		return false;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = this.getContext();
		RoadConditionListItemHolder roadConditionListItemHolder;
		
		if (convertView == null) {			
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The parent is passed only for layout params; the row is not attached to it here.
			convertView = inflater.inflate(R.layout.road_condition_list_item, parent, false);
			
			roadConditionListItemHolder = new RoadConditionListItemHolder();
			roadConditionListItemHolder.roadCameraName = (TextView) convertView.findViewById(R.id.road_camera_name);
			roadConditionListItemHolder.roadCondition = (TextView) convertView.findViewById(R.id.road_condition);
			roadConditionListItemHolder.cameraImage = (WebImageView) convertView.findViewById(R.id.camera_image);
			
			// Stored so that later binds of this row reuse the three lookups.
			convertView.setTag(roadConditionListItemHolder);
		} else {
			// Every recycled row came from this method, so its tag is always this holder.
			roadConditionListItemHolder = (RoadConditionListItemHolder) convertView.getTag();
		}
		
		RoadCondition roadCondition = this.getItem(position);
		
		roadConditionListItemHolder.roadCameraName.setText(roadCondition.getRoadCameraName());
		roadConditionListItemHolder.roadCondition.setText(roadCondition.getRoadCondition());
		
		// When downloading is off, the null URL clears the image a recycled row showed.
		if (mDownloadImages) {
			roadConditionListItemHolder.cameraImage.setImageWithURL(context, roadCondition.getImageUrlString());
		} else {
			roadConditionListItemHolder.cameraImage.setImageWithURL(context, null);
		}
		
		return convertView;
	}
	
	/**
	 * Caches one row's name, condition and image views.
	 */
	private class RoadConditionListItemHolder {
		public TextView roadCameraName;
		public TextView roadCondition;
		public WebImageView cameraImage;
	}
}
