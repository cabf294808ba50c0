/*
 * Lists the current user's photos under a header of recent albums, and shows a call-to-action text
 * when the list is empty. Photos are read from PhotosController.getPhotos on an AsyncTask.
 * onResume shows that stored list at once and asks the controller to refresh. The fragment listens
 * to the controller: dataRequestStarted and dataRequestFinished bracket mPendingNetwork, and each
 * finished request reloads the list. The header's album request events are passed through
 * mHeaderListener to the same LoadDataFragment notify calls. isFirstView and initializeView let
 * the owner turn image downloading on once.
 */
package com.obrenix.epicmix.dashboard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.LoadDataFragment;
import com.obrenix.epicmix.activities.BaseActivity;
import com.obrenix.epicmix.adapters.PhotoAdapter;
import com.obrenix.epicmix.data.Album;
import com.obrenix.epicmix.data.Photo;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.Page;
import com.obrenix.epicmix.networking.controllers.PhotosController;
import com.obrenix.epicmix.networking.requests.listeners.PagedListListener;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;

import java.util.List;

public class PhotoDashboardFragment extends LoadDataFragment implements PagedListListener<Photo> {
    private ListView mPhotoListView;
    private TextView mCtaText;
    private PhotoAdapter mPhotoAdapter;
    private PhotoDashboardHeader mPhotoDashboardHeader;
    private PhotosController mPhotosController;

    private User mUser;
    /**
     * True between dataRequestStarted and dataRequestFinished; while it is set, updatePhotos
     * leaves the call-to-action visibility alone, so a refresh still in progress does not show up
     * as an empty list.
     */
    private boolean mPendingNetwork = false;
    private boolean mIsFirstView = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        // The cast requires the host activity to be a BaseActivity.
        mUser = ((BaseActivity) context).getEpicApplication().getCurrentUser();

        View v = inflater.inflate(R.layout.photos_dashboard_fragment, container, false);
        mPhotoListView = (ListView) v.findViewById(R.id.photo_list_view);

        mPhotoDashboardHeader = new PhotoDashboardHeader(context, null, mUser, mHeaderListener);
        // init loads the stored albums and starts an album refresh whose events arrive at
        // mHeaderListener.
        mPhotoDashboardHeader.init();
        mPhotoListView.addHeaderView(mPhotoDashboardHeader);

        mCtaText = (TextView) v.findViewById(R.id.cta_text);
        mPhotosController = new PhotosController(context);
        mPhotoAdapter = new PhotoAdapter(context, false);
        mPhotoListView.setAdapter(mPhotoAdapter);

        // Registering here routes the refresh events to the dataRequest methods below.
        mPhotosController.addListener(this);
        mIsFirstView = true;
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored list is shown first, whether or not a refresh starts.
        updatePhotos();
        // no refresh was started, so fall back to the previous result
        if (mPhotosController.refreshPhotos(mUser, null) == null) {
            // The call-to-action text depends on whether the last throttled request succeeded:
            // success gives the no-photos text, failure gives the no-network text.
            if (mPhotosController.didPreviousThrottleSucceed(null, mUser, null, null)) {
                setCtaText(true);
            } else {
                // network isn't available
                setCtaText(false);
            }
        }
    }

    private void updatePhotos() {
        final Context context = getActivity();
        if (context != null) {
            // The context is captured up front and the guard skips the load when the fragment has
            // no activity; getPhotos runs off the UI thread and onPostExecute runs back on it.
            new AsyncTask<Void, Void, List<Photo>>() {
                @Override
                protected List<Photo> doInBackground(Void... params) {
                    return mPhotosController.getPhotos(context, mUser);
                }

                @Override
                protected void onPostExecute(List<Photo> result) {
                    if (!mPendingNetwork) {
                        // A null or empty result shows the call-to-action, for example when there
                        // are zero photos; otherwise it is hidden.
                        mCtaText.setVisibility(result != null && !result.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    mPhotoAdapter.setPhotos(result);
                }
            }.execute();
        }
    }

    private void setCtaText(boolean networkSucceeded) {
        // Only the text changes here; whether it is shown is decided in updatePhotos.
        mCtaText.setText(networkSucceeded ? R.string.cta_no_photos : R.string.cta_no_network);
    }

    /**
     * Passes the header's album request events on; a received list makes the header re-read its
     * albums, and a failure is ignored.
     */
    private SimpleListListener<Album> mHeaderListener = new SimpleListListener<Album>() {
        @Override
        public void listReceived(List<Album> items) {
            mPhotoDashboardHeader.updateAlbums();

        }

        @Override
        public void dataRequestStarted() {
            notifyDataRequestStarted();
        }

        @Override
        public void dataRequestFailed() {

        }

        @Override
        public void dataRequestFinished() {
            notifyDataRequestFinished();
        }
    };

    @Override
    public void listReceived(List<Photo> items, Page nextPage) {
        // This is not needed for the dashboard list
    }

    @Override
    public void dataRequestStarted() {
        mPendingNetwork = true;
        notifyDataRequestStarted();
        setCtaText(true);
    }

    @Override
    public void dataRequestFailed() {
        setCtaText(false);
    }

    @Override
    public void dataRequestFinished() {
        mPendingNetwork = false;
        notifyDataRequestFinished();
        // Reloads the list from the store now that the request has finished, and sets the
        // call-to-action visibility since mPendingNetwork is false again.
        updatePhotos();
    }

    public boolean isFirstView() {
        return mIsFirstView;
    }

    public void initializeView() {
        // Image downloading is turned on in the adapter; isFirstView lets the owner make this call
        // only once.
        mPhotoAdapter.toggleDownloadImages(true);

        mIsFirstView = false;
    }

}
