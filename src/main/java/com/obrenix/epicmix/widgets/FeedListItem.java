/*
 * Renders one activity-feed entry (avatar, who did it, action, time and place, plus a level badge,
 * pin icon, event-type icon, photo thumbnail or text description) and routes taps to the user
 * profile, photo detail or pin detail screens. setFeedUser and setOmniturePrefix only store
 * values, while setFeedItem stores the item and immediately calls updateDisplay, so the feed user
 * should be set before the item for the own-feed check to see it. The click listeners read mItem
 * when the tap happens, so a recycled row always opens whatever item it last displayed.
 */
package com.obrenix.epicmix.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raptureinvenice.webimageview.image.WebImageView;
import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.activities.PhotoDetailActivity;
import com.obrenix.epicmix.activities.PinDetailsActivity;
import com.obrenix.epicmix.activities.UserProfileActivity;
import com.obrenix.epicmix.data.FeedItem;
import com.obrenix.epicmix.data.Pin;
import com.obrenix.epicmix.data.Resort;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.graphics.BackgroundWebImageManager;
import com.obrenix.epicmix.utils.DateUtils;
import com.obrenix.epicmix.utils.OmnitureReporting;

import java.util.ArrayList;

public class FeedListItem extends RelativeLayout {
	
	/**
	 * Every display and click path dereferences this, so setFeedItem must run before updateDisplay
	 * is called or any child is tapped.
	 */
	private FeedItem mItem;
	/**
	 * Looked up from the application on the first updateDisplay and kept for the life of the view.
	 */
	private User mCurrentUser;
	private WebImageView mFeedPinIcon;
	private WebImageView mFeedOtherIcon;
	private WebImageView mAvatar;
	private TextView mLevelText1;
	private TextView mLevelText2;
	private TextView mEventSubject;
	private TextView mEventAction;
	private TextView mEventDescription;
	private TextView mEventWhen;
	private WebImageView mPhotoThumbnail;
	private BackgroundWebImageManager mBackgroundWebImageManager;
	/**
	 * Owner of the feed being shown; rows by this user get a non-tappable name and avatar because
	 * tapping them would open the profile already on screen.
	 */
	private User mFeedUser;
	/**
	 * Passed as an extra to the profile and pin screens; stays empty unless setOmniturePrefix is
	 * called.
	 */
	private String mOmniturePrefix = "";
    
	public FeedListItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflate the feed_list_item
        LayoutInflater xmlInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children to this layout, which is what
        // lets the findViewById calls below find them.
        xmlInflater.inflate(R.layout.feed_list_item, this);
        
        mFeedPinIcon = (WebImageView)findViewById(R.id.feed_pin_icon);
        mFeedOtherIcon = (WebImageView)findViewById(R.id.feed_other_icon);
        mAvatar = (WebImageView)findViewById(R.id.user_avatar);
        mLevelText1 = (TextView)findViewById(R.id.level_text_1);
        mLevelText2 = (TextView)findViewById(R.id.level_text_2);
        mEventSubject = (TextView)findViewById(R.id.event_subject);
        mEventAction = (TextView)findViewById(R.id.event_action);
        mEventDescription = (TextView)findViewById(R.id.event_description);
        mEventWhen = (TextView)findViewById(R.id.standard_when);
        mPhotoThumbnail = (WebImageView)findViewById(R.id.photo_thumbnail);
        // Wired once here, not per item, because the listener reads mItem at tap time.
        mPhotoThumbnail.setOnClickListener(mPhotoClickListener);
        
        mBackgroundWebImageManager = BackgroundWebImageManager.getInstance();
    }
	
	public void setFeedUser(User feedUser) {
		mFeedUser = feedUser;
	}
	
	/**
	 * Triggers a full redraw, so call setFeedUser first if the own-feed check should apply.
	 */
	public void setFeedItem(FeedItem item) {
		mItem = item;
		updateDisplay();
	}
	
	public void setOmniturePrefix(String prefix) {
		mOmniturePrefix = prefix;
	}
	
	public void updateDisplay() {
		Context context = getContext();
		Resources res = context.getResources();
		User itemUser = mItem.getUser();
		
		// Runs before the user null check, so even an item with no usable user still gets its
		// avatar or the placeholder.
		mAvatar.setImageWithURL(context, mItem.getAvatarURL(), res.getDrawable(R.drawable.avatar_placeholder));
		
        if (itemUser == null || itemUser.getId() == null) {
        	// We don't have any data to display. Bail, leaving no earlier user's listener to tap.
        	mEventSubject.setOnClickListener(null);
        	mAvatar.setOnClickListener(null);
        	return;
        }
        
    	// The earlier return guarantees itemUser.getId() is non-null here, so equals is safe to
    	// call on it.
    	if (mFeedUser != null && itemUser.getId().equals(mFeedUser.getId())) {
    		// The current feed list is for this avatar user
    		mEventSubject.setFocusable(false);
    		mEventSubject.setClickable(false);
    		mEventSubject.setTextColor(res.getColor(R.color.FeedText));
            mEventSubject.setOnClickListener(null);
    		mAvatar.setFocusable(false);
    		mAvatar.setClickable(false);
    		mAvatar.setOnClickListener(null);
    	}
    	else {
    		mEventSubject.setFocusable(true);
    		mEventSubject.setClickable(true);
    		mEventSubject.setTextColor(res.getColorStateList(R.color.feed_tappable_text));
    		mEventSubject.setOnClickListener(mUserClickListener);
    		mAvatar.setFocusable(true);
    		mAvatar.setClickable(true);
    		mAvatar.setOnClickListener(mUserClickListener);
    	}
    	
    	// Casts the context to Activity, so this view must be hosted directly in an Activity.
    	if (mCurrentUser == null) {
    		EpicApplication epicApp = (EpicApplication)((Activity)context).getApplication();
    		mCurrentUser = epicApp.getCurrentUser();
    	}
    	// The signed-in user's own events read "You" instead of a user name.
    	if (itemUser.getId().equals(mCurrentUser.getId())) {
    		mEventSubject.setText("You");
    	}
    	else {
    		mEventSubject.setText(itemUser.getUserName());
    	}
		mEventAction.setText(mItem.getEventAction());
		updateWhenText();
		
		if (mItem.isLevelUp()) {
			// level event
			String levelString = String.format("%02d", mItem.getLevel());
			mLevelText1.setText(String.format("%c", levelString.charAt(0)));
			mLevelText2.setText(String.format("%c", levelString.charAt(1)));
			
			mFeedOtherIcon.setImageResource(R.drawable.mix_activity_level);
			toggleFeedIconVisibility(false);
		}
		else {
		    // Clears digits a recycled row may still show from an earlier level event.
		    mLevelText1.setText("");
		    mLevelText2.setText("");			
			Pin feedPin = null;
			
			// The placeholder and pin background show until the block below replaces them with the
			// pin's own images.
			if (mItem.isPinEvent()) {
				feedPin = mItem.getPin();
				mFeedPinIcon.setOnClickListener(mPinClickListener);
				mFeedPinIcon.setImageResource(R.drawable.pin_placeholder_small);
				mFeedPinIcon.setBackgroundResource(R.drawable.pin_background);
				toggleFeedIconVisibility(true);
			}
			else {
				mFeedOtherIcon.setOnClickListener(null);
				toggleFeedIconVisibility(false);
			}
			
			// A pin event whose item returns no pin drops into the else branch below.
			if (feedPin != null) {
				// pin event
				mFeedPinIcon.setImageWithURL(context, feedPin.getSmallImageUrl());

				mFeedPinIcon.setBackgroundColor(Color.TRANSPARENT);
                // The pin's pattern image is downloaded by the shared manager and applied to this
                // same icon, on top of the transparent colour just set.
                mBackgroundWebImageManager.downloadURL(context, feedPin.getPatternUrl(), mFeedPinIcon, -1, null);
			}
			else  {
				mFeedOtherIcon.setBackgroundColor(Color.TRANSPARENT);
				if (mItem.isPhotoEvent()) {
					mFeedOtherIcon.setImageResource(R.drawable.mix_activity_photo);
				}
				else if (mItem.isLiftEvent()) {
					mFeedOtherIcon.setImageResource(R.drawable.mix_activity_lift);
				}
				else if (mItem.isCheckIn()) {
					mFeedOtherIcon.setImageResource(R.drawable.mix_activity_checkin);
				}
			}
		}
		
		// Photo events swap the text description for the thumbnail; the thumbnail URL is only
		// reloaded when a photo object is present.
		if (mItem.isPhotoEvent()) {
			mEventDescription.setVisibility(GONE);
			mPhotoThumbnail.setVisibility(VISIBLE);
			
			if (mItem.getPhoto() != null)
			    mPhotoThumbnail.setImageWithURL(context, mItem.getPhoto().getThumbnailUrl());
		}
		else {
			mEventDescription.setVisibility(VISIBLE);
			mPhotoThumbnail.setVisibility(GONE);
			mEventDescription.setText(mItem.getEventDescription());
		}
	}

    /**
     * Keeps exactly one of the two icon views visible: the pin icon when true, the event-type icon
     * when false.
     */
    private void toggleFeedIconVisibility(boolean showPin) {
        if (showPin) {
            mFeedPinIcon.setVisibility(VISIBLE);
            mFeedOtherIcon.setVisibility(GONE);
        }
        else { // showOther
            mFeedPinIcon.setVisibility(GONE);
            mFeedOtherIcon.setVisibility(VISIBLE);
        }
    }

    private void updateWhenText() {
        // Produces e.g. the relative date followed by " @ " and the resort name, or the date alone
        // when the item has no resort.
        String eventDate = DateUtils.getRelativeDisplayDate(mItem.getEventDate());
        Resort resort = mItem.getResort();
        if (resort != null)
            eventDate = eventDate + " @ " + resort.getName();
        mEventWhen.setText(eventDate);
    }
    
    /**
     * Attached only when the item's user differs from the feed user, so it always opens another
     * user's profile.
     */
    private OnClickListener mUserClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Context ctx = getContext();			
		    Intent i = new Intent(ctx, UserProfileActivity.class);
		    i.putExtra(UserProfileActivity.INTENT_KEY_USER_ID, mItem.getUser().getId());
		    i.putExtra(OmnitureReporting.EXTRA_PREFIX, mOmniturePrefix);
		    ctx.startActivity(i);
		}
    };
    
    private OnClickListener mPhotoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Context ctx = getContext();			
		    Intent intent = new Intent(ctx, PhotoDetailActivity.class);
	        // Always sends a one-element id list with position 0; when there is no photo the id is
	        // -1.
	        intent.putExtra(PhotoDetailActivity.EXTRA_CUR_POSITION, 0);
	        ArrayList<Integer> photoIds = new ArrayList<Integer>(1);
	        if (mItem != null && mItem.getPhoto() != null) {
	            photoIds.add(mItem.getPhoto().getProfileAssetId());
	        }
	        else {
	            // When in doubt, use a bogus id
	            photoIds.add(-1);
	        }
	        intent.putIntegerArrayListExtra(PhotoDetailActivity.EXTRA_PHOTO_IDS, photoIds);
	        ctx.startActivity(intent);
		}
    };
    
    private OnClickListener mPinClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
            Intent intent = new Intent(getContext(), PinDetailsActivity.class);
			// Pin id and mountain name are optional extras, while the earned date is always sent.
			Pin pin = mItem.getPin();
            if (pin != null)
                intent.putExtra(PinDetailsActivity.EXTRA_PIN_ID, pin.getId());
            intent.putExtra(PinDetailsActivity.EXTRA_EARNED_DATE, mItem.getEventDate());
            Resort resort = mItem.getResort();
            if (resort != null)
                intent.putExtra(PinDetailsActivity.EXTRA_MOUNTAIN, resort.getName());
            intent.putExtra(OmnitureReporting.EXTRA_PREFIX, mOmniturePrefix);
            getContext().startActivity(intent);
		}
    };
}
