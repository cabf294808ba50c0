/*
 * Hosts the settings list and, in the same frame, a per-network share settings screen for Facebook
 * or Twitter. On creation a ShareSettingsController starts loading the share settings; the first
 * request to finish marks them loaded and records whether it failed, and both flags go to any
 * share settings fragment created later or, if one is already open, through updateSettings. Saving
 * hands the edited settings to the controller and pops the share screen off the back stack. Other
 * taps open a mail chooser for feedback, the privacy or terms page, or a log out confirmation.
 */
package com.obrenix.epicmix.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.ActionBar;
import com.obrenix.epicmix.data.ShareSettings;
import com.obrenix.epicmix.networking.controllers.ShareSettingsController;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;
import com.obrenix.epicmix.sharesettings.SettingsFragment;
import com.obrenix.epicmix.sharesettings.ShareSettingsFragment;
import com.obrenix.epicmix.utils.OmnitureReporting;

public class SettingsActivity extends BaseActivity implements
        RequestListener, ShareSettingsFragment.OnSettingsSavedListener {

    private ActionBar mActionBar;

    ShareSettingsController mShareSettingsController;

    SettingsFragment mSettingsFragment;
    /**
     * The share settings fragment opened last; it is the one told when loading finishes.
     */
    ShareSettingsFragment mShareSettingsFragment;

    /**
     * Set by the first request that finishes; later requests leave both flags as they are.
     */
    private boolean mDataLoaded = false;
    /**
     * True only when a request failed before the load was marked done.
     */
    private boolean mNetworkError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        mActionBar = (ActionBar) getSupportFragmentManager()
                .findFragmentById(R.id.action_bar);

        mSettingsFragment = new SettingsFragment();
        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.add(R.id.frame_layout, mSettingsFragment);
            ft.commit();
        }

        mShareSettingsController = new ShareSettingsController(this);
        mShareSettingsController.addListener(this);
        // Starts the load whose outcome sets mDataLoaded and mNetworkError.
        mShareSettingsController.refreshShareSettings();

        OmnitureReporting omniture = new OmnitureReporting(this);
        omniture.trackPage(new String[]{"Settings"});
    }

    public void onFacebookSettingsTapped(View v) {
        // Each tap builds a new fragment with the current flags; if the load is still running, the
        // fragment gets the outcome later through updateSettings.
        mShareSettingsFragment = new ShareSettingsFragment(ShareSettings.NETWORK_FACEBOOK,
                mDataLoaded, mNetworkError);
        showShareSettingsFragment();
    }

    public void onTwitterSettingsTapped(View v) {
        mShareSettingsFragment = new ShareSettingsFragment(ShareSettings.NETWORK_TWITTER,
                mDataLoaded, mNetworkError);
        showShareSettingsFragment();
    }

    public void onSendFeedbackTapped(View v) {
        // ACTION_SENDTO with a mailto URI offers only apps that handle mailto; if none exists, a
        // toast says so instead of the chooser.
        Intent intent = new Intent(Intent.ACTION_SENDTO);

        Uri uri = Uri.parse("mailto:"
                + getString(R.string.settings_feedback_to_address));

        intent.setData(uri);
        intent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.settings_feedback_subject));

        try {
            startActivity(Intent.createChooser(intent, getString(R.string.settings_feedback_chooser_message)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.settings_feedback_no_email_clients_message), Toast.LENGTH_SHORT).show();
        }
    }

    public void onPrivacyTapped(View v) {
        // Privacy and terms both open in WebPageActivity, which page being chosen by the page
        // extra.
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtra(WebPageActivity.INTENT_KEY_PAGE, WebPageActivity.PAGE_PRIVACY);
        startActivity(intent);
    }

    public void onTermsTapped(View v) {
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.putExtra(WebPageActivity.INTENT_KEY_PAGE, WebPageActivity.PAGE_TERMS);
        startActivity(intent);
    }

    public void onLogoutTapped(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // No only dismisses the dialog; Yes calls performLogout from the base activity.
        builder.setMessage(R.string.settings_confirm_log_out)
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int index) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int index) {
                                performLogout();
                            }
                        });
        builder.create().show();
    }

    private void showShareSettingsFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The four animations are enter, exit, pop enter and pop exit: the share screen slides in
        // from the right while the list leaves to the left.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.frame_layout, mShareSettingsFragment);
        // The back stack entry lets both the back key and hideShareSettingsFragment bring the list
        // back.
        ft.addToBackStack(null);
        ft.commit();
    }

    private void hideShareSettingsFragment() {
        // Pops the entry pushed by showShareSettingsFragment: its replace is reversed with the pop
        // animations given there, so the main list slides back in the opposite direction.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void requestDidStart() {
        // Each request shows the action bar indicator until requestDidFinish removes it.
        mActionBar.addDataRequest();
    }

    @Override
    public void requestDidSucceed(Request request, String data) {}

    @Override
    public void requestDidFail(Request request, String exceptionString) {
        // Only the load counts: a save that fails later leaves the loaded settings usable.
        if (!mDataLoaded) {
            mNetworkError = true;
        }
    }

    @Override
    public void requestDidFinish() {
        mActionBar.removeDataRequest();
        // The first finish marks the load done, passing on whatever requestDidFail set. Example: a
        // failed load sets mNetworkError, then this call sets mDataLoaded and an open fragment
        // gets updateSettings(true).
        if (!mDataLoaded) {
            mDataLoaded = true;
            if (mShareSettingsFragment != null)
                mShareSettingsFragment.updateSettings(mNetworkError);
        }
    }
    
    @Override
    public void onSettingsSaved(ShareSettings settings) {
        // The save request goes out before the screen is popped; its failure leaves mNetworkError
        // alone because the load has already finished.
        mShareSettingsController.updateShareSettings(settings);
        hideShareSettingsFragment();
    }

    public void onShareSettingsCancel(View view) {
        // Returns to the list without passing any settings to the controller.
        hideShareSettingsFragment();
    }
    
}
