/*
 * A LinearLayout header that shows up to three recent photo albums and a promo. The constructor
 * inflates the layout into itself and finds the three PhotoAlbum slots. init must be called next:
 * it shows the stored albums, registers the owner's listener, starts an album refresh through
 * AlbumsController, and sets the promo's tracking prefix. updateAlbums reads up to
 * RECENT_ALBUMS_TOTAL albums on an AsyncTask and fills the slots in order, and the owner calls it
 * again when the refresh returns a list.
 */
package com.obrenix.epicmix.dashboard;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.data.Album;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.controllers.AlbumsController;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;
import com.obrenix.epicmix.utils.OmnitureReporting;
import com.obrenix.epicmix.widgets.PhotoAlbum;
import com.obrenix.epicmix.widgets.PromoDisplay;

import java.util.List;

public class PhotoDashboardHeader extends LinearLayout {
    /**
     * The cap passed to getAlbums; it matches the three album slots.
     */
    private static final int RECENT_ALBUMS_TOTAL = 3;

    private LinearLayout mRecentAlbumContainer;
    private LayoutInflater mInflater;
    private PhotoAlbum mRecentAlbum0;
    private PhotoAlbum mRecentAlbum1;
    private PhotoAlbum mRecentAlbum2;
    private PromoDisplay mPromoDisplay;
    private User mUser;
    private AlbumsController mAlbumController;
    private SimpleListListener<Album> mListener;

    public PhotoDashboardHeader(Context context, AttributeSet attrs, User user, SimpleListListener<Album> listener) {
        super(context, attrs);

        // The owner's listener; it is attached to the controller in init, not here.
        mListener = listener;

        mUser = user;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root puts the header layout inside this view, so findViewById
        // on this later finds the promo.
        mRecentAlbumContainer = (LinearLayout) mInflater.inflate(R.layout.photo_dashboard_fragment_header, this).findViewById(R.id.recent_album_container);

        mRecentAlbum0 = (PhotoAlbum) mRecentAlbumContainer.findViewById(R.id.recent_album_0);
        mRecentAlbum1 = (PhotoAlbum) mRecentAlbumContainer.findViewById(R.id.recent_album_1);
        mRecentAlbum2 = (PhotoAlbum) mRecentAlbumContainer.findViewById(R.id.recent_album_2);

        mRecentAlbum0.setTextColor(context.getResources().getColor(R.color.White));
        mRecentAlbum1.setTextColor(context.getResources().getColor(R.color.White));
        mRecentAlbum2.setTextColor(context.getResources().getColor(R.color.White));

        mAlbumController = new AlbumsController(context);
    }

    public void init() {
        updateAlbums();
        // Any album request events from this point on, including those of the refresh below, reach
        // the owner's listener.
        mAlbumController.addListener(mListener);
        mAlbumController.refreshAlbums(mUser);

        // The promo is looked up here, so it has no tracking prefix until init has run.
        mPromoDisplay = (PromoDisplay) findViewById(R.id.dashboard_photo_promo);
        mPromoDisplay.setOmniturePrefix(OmnitureReporting.joinPages(new String[]{"Dashboard", "Photos"}));
    }

    public void updateAlbums() {
        new AsyncTask<Void, Void, List<Album>>() {
            @Override
            protected List<Album> doInBackground(Void ... params) {
                return mAlbumController.getAlbums(false, RECENT_ALBUMS_TOTAL);
            }

            @Override
            protected void onPostExecute(List<Album> result) {
                setAlbums(result);
            }
        }.execute();
    }

    private void setAlbums(List<Album> result) {
        // A null result leaves every slot as it was; with fewer than three albums, only the first
        // slots change, since album i goes into slot i.
        if (result != null) {
            for (int i = 0; i < result.size(); i++) {
                Album album = result.get(i);
                PhotoAlbum albumView = null;

                switch (i) {
                    case 0:
                        albumView = mRecentAlbum0;
                        break;
                    case 1:
                        albumView = mRecentAlbum1;
                        break;
                    case 2:
                        albumView = mRecentAlbum2;
                        break;
                }

                albumView.setAlbum(album);
            }
        }
    }
}
