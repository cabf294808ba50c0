/*
 * Shows one photo album as a framed cover thumbnail with its date and photo count; tapping it
 * opens that album's thumbnail screen. The album id is stored as the view's tag and read back in
 * the click handler.
 */
package com.obrenix.epicmix.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raptureinvenice.webimageview.image.WebImageView;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.activities.AlbumThumbsActivity;
import com.obrenix.epicmix.data.Album;

public class PhotoAlbum extends LinearLayout {
	
	private WebImageView mAlbumCoverWebImageView;
	private ImageView mAlbumFrameImageView;
	private TextView mAlbumDateTextView;
	private TextView mPhotoCountTextView;
	/**
	 * Kept so the click handler can launch the album screen.
	 */
	private Context context;
	
	public PhotoAlbum(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		LayoutInflater xmlInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = xmlInflater.inflate(R.layout.photo_album, this);
		
		mAlbumFrameImageView = (ImageView)rootView.findViewById(R.id.album_frame);
        mAlbumDateTextView = (TextView)rootView.findViewById(R.id.photo_album_date_text);
        mPhotoCountTextView = (TextView)rootView.findViewById(R.id.photo_album_count_text);
        mAlbumCoverWebImageView = (WebImageView)rootView.findViewById(R.id.photo_image);
	}
	
	/**
	 * Builds the view in code and fills it at once; a null album leaves the inflated layout
	 * unfilled.
	 */
	public PhotoAlbum(Context context, Album album) {
		this(context, (AttributeSet) null);
		setAlbum(album);
	}

	public void setAlbum(Album album) {
		// A null album leaves the views as they are and attaches no click handler, so the cell
		// stays inert.
		if (album != null) {
			mAlbumFrameImageView.setVisibility(View.VISIBLE);
			mAlbumDateTextView.setText(album.getDate());
			// Singular only for exactly one photo: 1 gives "1 Photo", while 0 or 3 give "0 Photos"
			// and "3 Photos".
			String photoCount = album.getCount() == 1 ? "1 Photo" : album.getCount() + " Photos";
			mPhotoCountTextView.setText(photoCount);
			mAlbumCoverWebImageView.setImageWithURL(context, album.getThumbnailUrl());
			
			// The album id rides on the tag so the shared click handler can read it back later.
			setTag(album.getId());
	        setOnClickListener(onCellClicked);
		}
	}
	
	public void setTextColor(int textColor) {
	    mAlbumDateTextView.setTextColor(textColor);
	    mPhotoCountTextView.setTextColor(textColor);
	}

	View.OnClickListener onCellClicked = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tag only holds an id after a non-null album has been set.
			int albumId = (Integer)view.getTag();
			
			Intent intent = new Intent(context, AlbumThumbsActivity.class);
	        intent.putExtra(AlbumThumbsActivity.ALBUM_ID, albumId);
	        context.startActivity(intent);
		}
	};
}
