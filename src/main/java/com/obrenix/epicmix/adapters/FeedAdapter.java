/*
 * Shows feed entries in a list, with each row a FeedListItem bound to the entry's feed item, the
 * adapter's user and a reporting prefix. setAssociatedFeedItems replaces the whole contents, and
 * getView reuses a passed-in row when there is one. No row can be selected, and odd rows get a
 * half-transparent alternate background.
 */
package com.obrenix.epicmix.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.data.AssociatedFeedItem;
import com.obrenix.epicmix.data.FeedItem;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.widgets.FeedListItem;

import java.util.List;

public class FeedAdapter extends ArrayAdapter<AssociatedFeedItem> {	
	
	private User mUser;
	private String mOmniturePrefix = "";
	
	public FeedAdapter(Context context, int textViewResourceId, User user) {
		super(context, textViewResourceId);
		this.mUser = user;
	}
	
	public void setAssociatedFeedItems(List<AssociatedFeedItem> feedItems) {
		// Clears first, so the new items replace the old ones; null leaves the adapter empty.
		this.clear();
		if (feedItems != null) {
			for (AssociatedFeedItem item : feedItems) {
				this.add(item);
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Every row reports disabled, so the list does not treat taps on rows as item selections.
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		final FeedItem feedItem = getItem(position).getFeedItem();
		FeedListItem feedListItem;
		
		if (convertView == null) {
			feedListItem = new FeedListItem(this.getContext(),  null);
		} else {
			// Any recycled row is taken to be a FeedListItem, since this adapter builds no other
			// row type.
			feedListItem = (FeedListItem) convertView;
		}
		feedListItem.setFeedUser(mUser);
		feedListItem.setFeedItem(feedItem);		
		feedListItem.setOmniturePrefix(mOmniturePrefix);
		
		// alternating background colors
		if (position % 2 == 0) {
			// Even rows must clear the background explicitly, because a recycled row can still
			// carry the alternate drawable: a view used at row 3 and reused at row 4 is reset to
			// none here.
			feedListItem.setBackgroundResource(0);
		} else {
			Drawable altBackground = this.getContext().getResources().getDrawable(R.drawable.list_item_alt_background);
			// Alpha 128 out of 255 makes the drawable about half transparent.
			altBackground.setAlpha(128);
			feedListItem.setBackgroundDrawable(altBackground);
		}
		
		return feedListItem;
	}
	
	public void setOmniturePrefix(String prefix) {
		// Applies only to rows bound after this call, because it does not trigger a redraw.
		mOmniturePrefix = prefix;
	}
}
