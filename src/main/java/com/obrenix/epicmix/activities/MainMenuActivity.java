/*
 * Builds the main menu screen and starts the screen for whichever menu button is tapped. For a
 * guest user, onCreate swaps six button icons for guest versions. menuButtonTapped sends a guest
 * to the call-to-action screen for those six buttons instead of the real screen, and starts it for
 * a result. onActivityResult then closes this menu with RESULT_LOGGED_IN once that screen reports
 * a login, so the result travels further back.
 */
package com.obrenix.epicmix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.obrenix.epicmix.R;

public class MainMenuActivity extends BaseActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);

        // Only the dashboard, stats, photos, friends, family and settings icons change for guests.
        // The pins, maps, mountains and FAQ buttons keep the icons set in the layout.
        if (getEpicApplication().isGuest()) {
            ((Button)findViewById(R.id.dashboard_button)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_icon_dashboard_guest, 0, 0);
            ((Button)findViewById(R.id.stats_button)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_icon_stats_guest, 0, 0);

            ((Button)findViewById(R.id.photos_button)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_icon_photos_guest, 0, 0);
            ((Button)findViewById(R.id.friends_button)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_icon_friends_guest, 0, 0);
            ((Button)findViewById(R.id.family_button)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_icon_family_guest, 0, 0);
            ((Button)findViewById(R.id.settings_button)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_icon_settings_guest, 0, 0);
        }
    }

    /**
     * No items are added to the menu; returning true only lets the framework go on to show it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Both arguments are resource ids, passed as int extras: the image to show on the
     * call-to-action screen and the label of the button that was tapped.
     */
    private Intent getCTAIntent(int resId, int labelResId) {
        Intent intent = new Intent(this, GuestCTAActivity.class);
        intent.putExtra(GuestCTAActivity.INTENT_KEY_IMAGE_ID, resId);
        intent.putExtra(GuestCTAActivity.INTENT_KEY_LABEL, labelResId);

        return intent;
    }

    /**
     * Picks the target by the id of the tapped view. An id that matches no case leaves intent
     * null, and nothing is started.
     */
    public void menuButtonTapped(View v) {
        Intent intent = null;
        // The guest flag is read once here to choose between a plain start and a start for a
        // result. Each case reads it again to choose the target screen.
        Boolean guest = getEpicApplication().isGuest();
        // Only the six cases that have a guest branch set this flag. Pins, maps, mountains and
        // FAQs therefore always start with a plain startActivity, even for a guest.
        Boolean ctaIsPossible = false;
        int tag = v.getId();
        switch(tag) {
        case R.id.dashboard_button:
            if(getEpicApplication().isGuest()) {
                intent = getCTAIntent(R.drawable.mix_cta_icon_dashboard, R.string.dashboard_button);
            } else {
                intent = new Intent(this, DashboardActivity.class);
            }
            ctaIsPossible = true;
            break;
        case R.id.stats_button:
            if(getEpicApplication().isGuest()) {
                intent = getCTAIntent(R.drawable.mix_cta_icon_stats, R.string.stats_button);
            } else {
                intent = new Intent(this, StatsActivity.class);
            }
            ctaIsPossible = true;
            break;
        case R.id.pins_button:
            intent = new Intent(this, MyPinsActivity.class);
            break;
        case R.id.photos_button:
            if(getEpicApplication().isGuest()) {
                intent = getCTAIntent(R.drawable.mix_cta_icon_photos, R.string.photos_button);
            } else {
                intent = new Intent(this, MyPhotosActivity.class);
            }
            ctaIsPossible = true;
            break;
        case R.id.friends_button:
            if(getEpicApplication().isGuest()) {
                intent = getCTAIntent(R.drawable.mix_cta_icon_friends, R.string.friends_button);
            } else {
                intent = new Intent(this, MyFriendsActivity.class);
            }
            ctaIsPossible = true;
            break;
        case R.id.family_button:
            if(getEpicApplication().isGuest()) {
                intent = getCTAIntent(R.drawable.mix_cta_icon_family, R.string.family_button);
            } else {
                intent = new Intent(this, MyGroupsActivity.class);
            }
            ctaIsPossible = true;
            break;
        case R.id.maps_button:
            intent = new Intent(this, MapsActivity.class);
            break;
        case R.id.mountains_button:
            intent = new Intent(this, MountainsActivity.class);
            break;
        case R.id.settings_button:
            if(getEpicApplication().isGuest()) {
                intent = getCTAIntent(R.drawable.mix_cta_icon_settings, R.string.settings_button);
            } else {
                intent = new Intent(this, SettingsActivity.class);
            }
            ctaIsPossible = true;
            break;
        case R.id.faqs_button:
            intent = new Intent(this, WebPageActivity.class);
            break;
        }
        if (null != intent) {
            // If the target activity is already in the task, CLEAR_TOP removes the activities
            // above it instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Only the guest call-to-action screen is started for a result, with request code
            // ACTIVITY_CTA, which onActivityResult matches.
            if (guest && ctaIsPossible) {
                startActivityForResult(intent, ActivityResults.ACTIVITY_CTA);
            } else {
                startActivity(intent);
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_LOGGED_IN from the call-to-action screen is passed on unchanged and this menu
        // closes, so the screen below also receives it.
        if (requestCode == ActivityResults.ACTIVITY_CTA && resultCode == ActivityResults.RESULT_LOGGED_IN) {
            setResult(ActivityResults.RESULT_LOGGED_IN);
            finish();
        }
    }
}
