/*
 * Lists the current user's awarded pins under a header that holds a promo, and shows a
 * call-to-action text when there are none. When the view is created it asks a lazily created
 * UserPinsController to refresh and sets the call-to-action text. It then loads pins from the
 * local store on a worker thread and posts the result to the UI thread through a Handler.
 * dataRequestStarted and dataRequestFinished bracket mPendingNetwork, and each finished request
 * reloads the pins. setOmniturePrefix may be called before or after the view exists.
 */
package com.obrenix.epicmix.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.LoadDataFragment;
import com.obrenix.epicmix.activities.BaseActivity;
import com.obrenix.epicmix.adapters.PinAdapter;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.data.UserPin;
import com.obrenix.epicmix.networking.controllers.UserPinsController;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;
import com.obrenix.epicmix.utils.OmnitureReporting;
import com.obrenix.epicmix.widgets.PromoDisplay;

import java.util.List;

public class PinDashboardFragment extends LoadDataFragment implements SimpleListListener<UserPin> {
    private TextView mCtaText;
    private ListView mPinGridView;
    /**
     * The adapter is created in onCreateView, so it is null before then.
     */
    public PinAdapter mPinAdapter;
    private User mUser;
    private UserPinsController mUserPinsController;
    private PromoDisplay mPromoDisplay;

    /**
     * Given to the adapter in onCreateView; stays empty until setOmniturePrefix is called.
     */
    private String mOmniturePrefix = "";
    /**
     * True while a refresh is running; it stops the pin load from showing the call-to-action for a
     * list that may still arrive.
     */
    private boolean mPendingNetwork = false;
    private boolean mIsFirstView = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();

        // Manually inflate header and add to list view
        View header = inflater.inflate(R.layout.pin_dashboard_fragment_header, container, false);
        // A ListView needs its children to carry AbsListView.LayoutParams, but inflating against
        // the container gives the container's parameter type, so the width and height are copied
        // into the right type.
        header.setLayoutParams(new AbsListView.LayoutParams(header.getLayoutParams()));

        View v = inflater.inflate(R.layout.pin_dashboard_fragment, container, false);
        mPinGridView = (ListView) v.findViewById(R.id.pin_grid);
        mPinGridView.addHeaderView(header);
        mPinAdapter = new PinAdapter(context, R.layout.pin_grid_item, true, false);
        // Only a prefix set before onCreateView reaches the adapter here; later ones are passed on
        // by setOmniturePrefix.
        mPinAdapter.setOmniturePrefix(mOmniturePrefix);
        mPinGridView.setAdapter(mPinAdapter);

        mCtaText = (TextView) v.findViewById(R.id.cta_text);

        mPromoDisplay = (PromoDisplay) header.findViewById(R.id.dashboard_pin_promo);
        mPromoDisplay.setOmniturePrefix(OmnitureReporting.joinPages(new String[]{"Dashboard", "Pins"}));

        mUser = ((BaseActivity) context).getEpicApplication().getCurrentUser();

        // A null return means no request was started, so the text comes from whether the previous
        // throttled request succeeded.
        if (getUserPinsController().refreshPins(mUser) == null) {
            if (getUserPinsController().didPreviousThrottleSucceed(mUser)) {
                setCtaText(true);
            } else {
                // network isn't available
                setCtaText(false);
            }
        }
        // The stored pins are loaded whether or not a refresh started.
        updatePins();
        mIsFirstView = true;
        return v;
    }

    private UserPinsController getUserPinsController() {
        // The controller is created once per fragment, so the listener is registered only once.
        if (mUserPinsController == null) {
            mUserPinsController = new UserPinsController(getActivity());
            mUserPinsController.addListener(this);
        }
        return mUserPinsController;
    }

    private synchronized void updatePins() {
        // The Handler is bound to the calling thread's looper, so the posted runnable runs on the
        // UI thread when this method is called from there.
        final Handler handler = new Handler();
        // Taken here, as the worker may run after the fragment was detached.
        final Context context = getActivity().getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                final List<UserPin> pins = UserPin.getByUser(context, mUser, UserPin.LIMIT_NONE);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mPendingNetwork) {
                            // A null or empty list shows the call-to-action unless a refresh is
                            // still pending.
                            mCtaText.setVisibility(pins != null && !pins.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                        mPinAdapter.setAwardedPins(pins);
                    }
                });
            }
        }.start();
    }

    private void setCtaText(boolean networkSucceeded) {
        mCtaText.setText(networkSucceeded ? R.string.cta_no_pins : R.string.cta_no_network);
    }

    @Override
    public void listReceived(List<UserPin> items) {
        // This is not needed
    }

    @Override
    public void dataRequestStarted() {
        mPendingNetwork = true;
        notifyDataRequestStarted();
        // The no-pins text is set while the request runs; dataRequestFailed replaces it with the
        // no-network text.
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
        // Reloads the pins from the store now that the request has finished and the pending flag
        // is cleared.
        updatePins();
    }

    public void setOmniturePrefix(String omniturePrefix) {
        mOmniturePrefix = omniturePrefix;
        // Before the view exists, the prefix is only stored; onCreateView passes it to the
        // adapter.
        if (mPinAdapter != null) {
            mPinAdapter.setOmniturePrefix(omniturePrefix);
        }
    }

    public boolean isFirstView() {
        return mIsFirstView;
    }

    public void initializeView() {
        // This turns on image downloading in the adapter; isFirstView lets the owner do this only
        // once.
        mPinAdapter.toggleDownloadImages(true);

        mIsFirstView = false;
    }
}
