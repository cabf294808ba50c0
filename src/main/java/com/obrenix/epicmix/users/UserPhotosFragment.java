/*
 * Shows a user's photo albums in a grid. The adapter starts with the albums the controller returns
 * from getAlbums, and then a refresh is requested. Listener callbacks replace the album list and
 * update the CTA, whose text reads either "no photos" or "network error" and which is visible only
 * while the adapter is empty.
 */
package com.obrenix.epicmix.users;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.adapters.AlbumGridAdapter;
import com.obrenix.epicmix.data.Album;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.controllers.AlbumsController;
import com.obrenix.epicmix.networking.requests.AlbumsRequest;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;

import java.util.List;

public class UserPhotosFragment extends UserProfileFragment implements SimpleListListener<Album> {


    private TextView mCtaText;
    private AlbumGridAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        View view = inflater.inflate(R.layout.user_photos, container, false);
        AlbumsController controller = new AlbumsController(context);
        User user = getUser();
        // The adapter is seeded synchronously on the UI thread with the albums the controller
        // already holds.
        mAdapter = new AlbumGridAdapter(context, controller.getAlbums(user));
        GridView grid = (GridView)view.findViewById(R.id.album_grid_view);
        grid.setAdapter(mAdapter);
        mCtaText = (TextView) view.findViewById(R.id.cta_text);
        // Registered before refreshAlbums, so callbacks from the request it starts reach this
        // fragment.
        controller.addListener(this);
        AlbumsRequest albumsRequest = controller.refreshAlbums(user);
        // No request was started; the CTA text comes from the previous throttled request and shows
        // only if the adapter is empty.
        if (albumsRequest == null) {
            setCtaText(controller.didPreviousThrottleSucceed(user));
            updateCtaView();
        }
        return view;
    }

    private void updateCtaView() {
        // Visible when the adapter has zero items, otherwise gone.
        mCtaText.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void setCtaText(boolean networkSucceeded) {
        Context context = getActivity();
        // getActivity can return null when a callback arrives after detach; the text is then left
        // as is.
        if (context != null) {
            // Show the cta text on no results
            if(networkSucceeded) {
                mCtaText.setText(context.getString(R.string.cta_no_user_photos, getUser().getUserName()));
            } else {
                // we had a network error, tell the user here
                mCtaText.setText(R.string.cta_no_network);
            }
        }
    }

    @Override
    public void listReceived(List<Album> albums) {
        // Only replaces the data; CTA visibility is set later in dataRequestFinished.
        mAdapter.setAlbumsList(albums);
    }

    @Override
    public void dataRequestStarted() {
        notifyDataRequestStarted();
        setCtaText(true);
    }

    @Override
    public void dataRequestFailed() {
        // show network error
        setCtaText(false);
    }

    @Override
    public void dataRequestFinished() {
        notifyDataRequestFinished();
        // Run after every request, so a refresh that left the grid empty shows the CTA.
        updateCtaView();
    }
}
