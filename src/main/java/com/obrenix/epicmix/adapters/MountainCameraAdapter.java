/*
 * Lists mountain cameras, each row inflated from a layout that shows the camera name, a
 * description of its view and a web image. A holder kept in the row's tag stores the looked-up
 * child views, so recycled rows skip findViewById. The image loads from the camera's URL only
 * while downloading is on; toggleDownloadImages switches that and redraws the list.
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
import com.obrenix.epicmix.data.MountainCamera;

import java.util.List;

public class MountainCameraAdapter extends ArrayAdapter<MountainCamera> {
	private boolean mDownloadImages = true;

	public MountainCameraAdapter(Context context, boolean downloadImages) {
		super(context, 0);
		mDownloadImages = downloadImages;
	}

	public void setMountainCameras(List<MountainCamera> mountainCameras) {
		// Replaces the contents, and null leaves it empty. No explicit notify call is made,
		// because ArrayAdapter's clear and add notify on their own by default.
		clear();
		if (mountainCameras != null) {
			for (MountainCamera mountainCamera : mountainCameras) {
				add(mountainCamera);
			}
		}
	}
	
	public void toggleDownloadImages(boolean downloadImages) {
		mDownloadImages = downloadImages;
		// Redrawing rebinds the visible rows, so their images follow the new setting at once.
		notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position) {
		// All rows report disabled, so the list does not treat them as selectable items.
		return false;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = getContext();
		MountainCameraListItemHolder mountainCameraListItemHolder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating against the parent without attaching lets the parent's layout params apply
			// while the list adds the row itself.
			convertView = inflater.inflate(R.layout.mountain_camera_list_item,
					parent, false);

			mountainCameraListItemHolder = new MountainCameraListItemHolder();
			mountainCameraListItemHolder.cameraName = (TextView) convertView
					.findViewById(R.id.camera_name);
			mountainCameraListItemHolder.viewDescription = (TextView) convertView
					.findViewById(R.id.view_description);

			mountainCameraListItemHolder.cameraImage = (WebImageView) convertView
					.findViewById(R.id.camera_image);

			// With the holder attached, this branch runs once per row view, and later binds of
			// that row take the else path.
			convertView.setTag(mountainCameraListItemHolder);
		} else {
			// Works because every recycled row came from this method, so its tag is always this
			// holder.
			mountainCameraListItemHolder = (MountainCameraListItemHolder) convertView
					.getTag();
		}

		MountainCamera mountainCamera = getItem(position);

		mountainCameraListItemHolder.cameraName.setText(mountainCamera
				.getCameraName());
		mountainCameraListItemHolder.viewDescription
				.setText(mountainCamera.getViewDescription());

		// When downloading is off, the null URL clears the image a recycled row showed.
		if (mDownloadImages) {
			mountainCameraListItemHolder.cameraImage.setImageWithURL(context,
					mountainCamera.getImageUrlString());
		} else {
			mountainCameraListItemHolder.cameraImage.setImageWithURL(context, null);
		}

		return convertView;
	}

	/**
	 * Caches the three child views of one row.
	 */
	private class MountainCameraListItemHolder {
		public TextView cameraName;
		public TextView viewDescription;
		public WebImageView cameraImage;
	}
}
