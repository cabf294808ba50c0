/*
 * Shows a user's pins in a list. A background thread reads the stored pins and posts them to the
 * adapter, while the pins controller refreshes them from the network. mPendingLoads counts both
 * kinds of load, so the empty-state CTA appears only once everything has finished with an empty
 * adapter. setOmniturePrefix works before or after the views exist.
 */
package com.obrenix.epicmix.users;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.adapters.PinAdapter;
import com.obrenix.epicmix.data.AwardedPin;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.data.UserPin;
import com.obrenix.epicmix.networking.controllers.UserPinsController;
import com.obrenix.epicmix.networking.requests.UserPinsRequest;
import com.obrenix.epicmix.networking.requests.listeners.SimpleListListener;

import java.util.ArrayList;
import java.util.List;

public class UserPinsFragment extends UserProfileFragment implements SimpleListListener<UserPin> {

    private ListView mPinList;
    private PinAdapter mPinAdapter;
    private TextView mCtaText;
    private UserPinsController mUserPinController;
    /**
     * Empty by default; kept here so a prefix set before onCreateView is applied when the adapter
     * is created.
     */
    private String mOmniturePrefix = "";

    private int mPendingLoads = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        final User user = getUser();

        View view = inflater.inflate(R.layout.user_pins, container, false);

        mCtaText = (TextView) view.findViewById(R.id.cta_text);
        mPinList = (ListView) view.findViewById(R.id.pin_grid);

        mPinAdapter = new PinAdapter(context, R.layout.pin_grid_item, true, true);
        mPinAdapter.setOmniturePrefix(mOmniturePrefix);
        mPinList.setAdapter(mPinAdapter);

        final Handler handler = new Handler();
        new Thread() {
            @Override
            public void run() {
                // Counts this stored read as pending until the posted runnable decrements it on
                // the UI thread.
                mPendingLoads++;
                final List<UserPin> userPins = UserPin.getByUser(context, user, UserPin.LIMIT_NONE);
                // Copies the stored pins into a new list typed as AwardedPin for setAwardedPins.
                final List<AwardedPin> pins = new ArrayList<>();
                for(UserPin userPin : userPins) {
                    pins.add(userPin);
                }
                // The handler was created on the UI thread in onCreateView, so adapter and view
                // changes run there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPendingLoads--;
                        mPinAdapter.setAwardedPins(pins);
                        mPinAdapter.notifyDataSetChanged();
                        updateViewForCta();
                    }
                });
            }
        }.start();

        // Created lazily with this fragment as its only added listener.
        UserPinsController controller = getUserPinsController();
        UserPinsRequest pinsRequest = controller.refreshPins(user);
        // No request was started, so the CTA text comes from the previous throttled result;
        // visibility is left to the stored-pin read.
        if (pinsRequest == null) {
            setCtaText(getUserPinsController().didPreviousThrottleSucceed(user));
        }
        return view;
    }

    private UserPinsController getUserPinsController() {
        if(mUserPinController == null) {
            mUserPinController = new UserPinsController(getActivity());
            mUserPinController.addListener(this);
        }
        return mUserPinController;
    }

    private void showCta(){
        mCtaText.setVisibility(View.VISIBLE);
    }

    private void hideCta() {
        mCtaText.setVisibility(View.GONE);
    }

    /**
     *  Handle showing the cta text if there are no results.
     * @param networkSucceeded True if the network request succeeded.
     */
    private void setCtaText(boolean networkSucceeded) {
        Context context = getActivity();
        if (context != null) {
            // Show the cta text on no results
            if(networkSucceeded) {
                mCtaText.setText(context.getString(R.string.cta_no_user_pins, getUser().getUserName()));
            } else {
                // we had a network error, tell the user here
                mCtaText.setText(R.string.cta_no_network);
            }
        }
    }

    /**
     * A non-empty adapter hides the CTA; an empty one shows it only when no load is pending. For
     * example, if the stored read finds zero pins while the refresh runs (count 1), nothing is
     * shown until dataRequestFinished brings the count to 0.
     */
    private void updateViewForCta() {
        if (mPinAdapter.getCount() > 0) {
            hideCta();
        } else if (mPendingLoads == 0){
            showCta();
        }
    }

    @Override
    public void listReceived(List<UserPin> pins) {
        // Replaces the adapter's pins and resets the text to the no-pins message; visibility is
        // decided in dataRequestFinished.
        mPinAdapter.setAwardedPins(pins);
        mPinAdapter.notifyDataSetChanged();
        setCtaText(true);
    }

    @Override
    public void dataRequestStarted() {
        mPendingLoads++;
        notifyDataRequestStarted();
        setCtaText(true);
    }

    @Override
    public void dataRequestFailed() { setCtaText(false); }

    @Override
    public void dataRequestFinished() {
        // Decremented before updateViewForCta, so the finished request no longer blocks the CTA.
        mPendingLoads--;
        notifyDataRequestFinished();
        updateViewForCta();
    }

    /**
     * Stores the prefix for an adapter created later and forwards it to any adapter that already
     * exists.
     */
    public void setOmniturePrefix(String prefix) {
        mOmniturePrefix = prefix;
        if (mPinAdapter != null) {
            mPinAdapter.setOmniturePrefix(prefix);
        }
    }
}
