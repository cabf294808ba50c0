/*
 * Shows a swipeable run of photo details, one PhotoDetailFragment per photo id passed in the
 * starting intent, opened at the position also passed there. The pager, its page listener and the
 * prev/next buttons share mCurrentPhotoIndex: the buttons move the pager, and each page selection
 * writes the index back and refreshes which buttons show. A fragment that starts sharing asks this
 * activity for a ShareController, and activity results are then routed to that fragment.
 */
package com.obrenix.epicmix.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.ActionBar;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.controllers.ShareController;
import com.obrenix.epicmix.networking.requests.listeners.DataRequestListener;
import com.obrenix.epicmix.photodetails.PhotoDetailFragment;

import java.util.List;

public class PhotoDetailActivity extends BaseActivity implements DataRequestListener {

    protected static final String PARAM_PHOTO_ID = "profileAssetId";
    protected static final String PARAM_CAPTION = "caption";
    /**
     * Extras a caller sets: an ArrayList of Integer photo ids, and the int index to open first (0
     * if absent).
     */
    public static final String EXTRA_PHOTO_IDS = "photo_ids";
    public static final String EXTRA_CUR_POSITION = "current_position";

    private ActionBar mActionBar;

    private String mUserId;

    private int mCurrentPhotoIndex;
    private List<Integer> mPhotoIds;

    private ViewPager mViewPager;
    private PhotoPagerAdapter mPagerAdapter;

    private ImageButton mPrevButton, mNextButton;

    /**
     * The fragment that last asked for a ShareController; it alone receives forwarded activity
     * results.
     */
    private PhotoDetailFragment mSharingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_detail);

        mActionBar = (ActionBar) getSupportFragmentManager().findFragmentById(R.id.action_bar);

        mPrevButton = (ImageButton) findViewById(R.id.prev_button);
        mNextButton = (ImageButton) findViewById(R.id.next_button);

        // ImageView alpha runs 0 to 255, so 204 leaves the button about 80% opaque.
        mPrevButton.setAlpha(204);
        mPrevButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing tints the button semi-transparent gray; lifting sets the same color
                // with alpha 0, which clears the tint.
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    mPrevButton.setColorFilter(Color.argb(150, 155, 155, 155));
                else if(event.getAction() == MotionEvent.ACTION_UP)
                    mPrevButton.setColorFilter(Color.argb(0, 155, 155, 155));

                // Returning false leaves the event unconsumed, so the button's normal click
                // handling still runs.
                return false;
            }
        });

        mNextButton.setAlpha(204);
        mNextButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    mNextButton.setColorFilter(Color.argb(150, 155, 155, 155));
                else if(event.getAction() == MotionEvent.ACTION_UP)
                    mNextButton.setColorFilter(Color.argb(0, 155, 155, 155));

                return false;
            }
        });

        Intent callingIntent = getIntent();

        mCurrentPhotoIndex = callingIntent.getIntExtra(EXTRA_CUR_POSITION, 0);
        mPhotoIds = callingIntent.getIntegerArrayListExtra(EXTRA_PHOTO_IDS);

        User user = getEpicApplication().getCurrentUser();
        mUserId = user.getId();

        mViewPager = (ViewPager) findViewById(R.id.photo_pager);
        mPagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        // The page listener is attached only after this, so it gets no callback for the first page
        // and the buttons are set directly.
        mViewPager.setCurrentItem(mCurrentPhotoIndex, true);

        setNavButtonVisibility(mCurrentPhotoIndex);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Hides the soft keyboard, when a view has focus, so it does not stay open over
                // the next photo.
                if(getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                // Keep the prev/next buttons in step with swiping
                mCurrentPhotoIndex = position;
                setNavButtonVisibility(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageScrollStateChanged(int state) {}

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(mSharingFragment != null) {
            mSharingFragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * The fragment is remembered before the controller is built so a result from the share flow
     * can be forwarded back to it.
     */
    public ShareController getShareController(PhotoDetailFragment fragment, int shareOption) {
        mSharingFragment = fragment;
        return ShareController.newShareController(this, shareOption);
    }

    /**
     * Hides prev on the first page and next on the last. With three photos: position 0 hides prev,
     * 1 shows both, 2 hides next; a single photo hides both.
     */
    private void setNavButtonVisibility(int position) {
        if(position == 0)
            mPrevButton.setVisibility(View.INVISIBLE);
        else
            mPrevButton.setVisibility(View.VISIBLE);

        if(position == mPhotoIds.size() - 1)
            mNextButton.setVisibility(View.INVISIBLE);
        else
            mNextButton.setVisibility(View.VISIBLE);
    }

    /**
     * The index is stepped before the pager moves; onPageSelected then stores the same position
     * and updates the buttons.
     */
    public void previousPhoto(View v) {
        mViewPager.setCurrentItem(--mCurrentPhotoIndex);
    }

    public void nextPhoto(View v) {
        mViewPager.setCurrentItem(++mCurrentPhotoIndex);
    }

    @Override
    public void dataRequestStarted() {
        // Each started request adds to the action bar indicator until dataRequestFinished removes
        // it; a failure changes nothing here.
        mActionBar.addDataRequest();
    }

    @Override
    public void dataRequestFailed() {}

    @Override
    public void dataRequestFinished() {
        mActionBar.removeDataRequest();
    }

    /**
     * FragmentStatePagerAdapter keeps only nearby pages as live fragments, so getItem can be
     * called again for a position already shown and must build a fresh fragment.
     */
    private class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the photo id at its position and the current user's id; the page
            // count is the id list size.
            int id = mPhotoIds.get(position);

            PhotoDetailFragment fragment = new PhotoDetailFragment(id, mUserId);

            return fragment;
        }

        @Override
        public int getCount() {
            return mPhotoIds.size();
        }
    }
}
