/*
 * Feeds a grid with one recycled cell per Photo and loads each thumbnail by URL into the cell's
 * WebImageView. getView inflates a cell only when no view is handed back for reuse, and caches the
 * image view in a ViewHolder tag so rebinding skips findViewById. A tap collects the profile asset
 * ids of every photo in adapter order and starts PhotoDetailActivity with them and the tapped
 * position. setPhotosList swaps the backing list and redraws.
 */
package com.obrenix.epicmix.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.raptureinvenice.webimageview.image.WebImageView;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.activities.PhotoDetailActivity;
import com.obrenix.epicmix.data.Photo;

import java.util.ArrayList;
import java.util.List;

/**
 * One photo thumbnail per grid cell. The list may be null, which shows as an empty grid. Tapping a
 * photo opens the detail screen.
 */
public class PhotoGridAdapter extends BaseAdapter {
	private final Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * The caller's list itself, not a copy; it may be null.
	 */
	private List<Photo> mPhotos;

	public PhotoGridAdapter(Context context, List<Photo> photosList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mPhotos = photosList;
	}

	/**
	 * Stores the given list reference and redraws. Null is allowed and gives zero items.
	 */
	public void setPhotosList(List<Photo> photos) {
		mPhotos = photos;
		notifyDataSetChanged();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.photo_grid_item, parent, false);
			holder = new ViewHolder();
			holder.webImageView = (WebImageView) convertView.findViewById(R.id.photo_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.webImageView.setImageWithURL(mContext, getItem(position).getThumbnailUrl());

		// Set on every bind, because a recycled view may now show a different position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PhotoDetailActivity.class);
				// current_position is an index into photo_ids, which lists every photo in adapter order.
				intent.putExtra(PhotoDetailActivity.EXTRA_CUR_POSITION, position);

				// The ids are gathered at tap time, so they match the list current then; e.g. a
				// tap on the third of five photos sends position 2 and five ids.
				ArrayList<Integer> photoIdList = new ArrayList<Integer>(getCount());
				for (int i = 0; i < getCount(); i++) {
					photoIdList.add(getItem(i).getProfileAssetId());
				}
				intent.putExtra(PhotoDetailActivity.EXTRA_PHOTO_IDS, photoIdList);

				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	public int getCount() {
		return mPhotos == null ? 0 : mPhotos.size();
	}

	public Photo getItem(int i) {
		return mPhotos.get(i);
	}

	/**
	 * The position doubles as the id, so ids do not follow a photo across setPhotosList.
	 */
	public long getItemId(int i) {
		return i;
	}

	private static class ViewHolder {
		public WebImageView webImageView;
	}
}
