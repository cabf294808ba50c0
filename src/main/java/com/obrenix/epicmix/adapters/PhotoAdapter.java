/*
 * Shows photo thumbnails in rows of four with no gap. GroupedItemsAdapter lays out the rows, and
 * this class builds each cell. Each cell's tag holds a holder for its image view, and the
 * thumbnail loads only while downloading is on. Tapping a cell opens the photo detail screen with
 * the tapped index and the ids of all photos, so that screen can move between them.
 */
package com.obrenix.epicmix.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raptureinvenice.webimageview.image.WebImageView;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.activities.PhotoDetailActivity;
import com.obrenix.epicmix.data.Photo;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends GroupedItemsAdapter<Photo> {
	private boolean mDownloadImages = true;
	
	private final LayoutInflater inflater;
	
	public PhotoAdapter(Context context, boolean downloadImages) {
		// Four items per row, with zero spacing between them.
		super(context, 4, 0);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDownloadImages = downloadImages;
	}

	public void toggleDownloadImages(boolean downloadImages) {
		mDownloadImages = downloadImages;
		notifyDataSetChanged();
	}
	
	public void setPhotos(List<Photo> photos) {
		// Clears first, so the given photos replace the old ones in the same order.
		this.clear();
		for (Photo photo : photos) {
			add(photo);
		}
		notifyDataSetChanged();
	}

	@Override
	protected View getItemView(final int position, View convertView, ViewGroup parent) {
		final Context context = getContext();
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.photo_grid_item, parent, false);
			
			WebImageView webImageView = (WebImageView) convertView.findViewById(R.id.photo_image);
			
			holder = new ViewHolder();
			holder.webImageView = webImageView;
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Photo photo = this.getItem(position);
		
		// When downloading is off, the null URL clears the image a recycled view showed.
		if (mDownloadImages) {
			holder.webImageView.setImageWithURL(context, photo.getThumbnailUrl());
		} else {
			holder.webImageView.setImageWithURL(context, null);
		}
		
		// A new listener is set on every bind and replaces the one from the view's previous
		// position, so a recycled cell opens the photo it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), PhotoDetailActivity.class);	
				// position is the flat photo index, not the row index, because GroupedItemsAdapter
				// passes item positions to getItemView.
				intent.putExtra(PhotoDetailActivity.EXTRA_CUR_POSITION, position);
				
				// The ids are gathered when the tap happens, in adapter order, so
				// EXTRA_CUR_POSITION indexes into this same list.
				ArrayList<Integer> photoIdList = new ArrayList<Integer>(PhotoAdapter.this.getRealCount());
				
				for (int i = 0; i < PhotoAdapter.this.getRealCount(); i++) {
					photoIdList.add(PhotoAdapter.this.getItem(i).getProfileAssetId());
				}
				intent.putExtra(PhotoDetailActivity.EXTRA_PHOTO_IDS, photoIdList);
				
				getContext().startActivity(intent);
			}			
		});
		
		return convertView;
	}

	private static class ViewHolder {
	    public WebImageView webImageView;
	}
}
