/*
 * Entry screen for users who are not logged in, offering sign-up, sign-in or guest access through
 * its button handlers. On first run it reports a new install once, guarded by a stored preference.
 * Whenever the application reports someone logged in, it opens the main menu with a request code
 * that tells a guest from a user. When the menu returns, onActivityResult uses that code to close
 * this screen.
 */
package com.obrenix.epicmix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.data.Pin;
import com.obrenix.epicmix.utils.OmnitureReporting;
import com.obrenix.epicmix.utils.UserPrefs;

public class NonLoggedInLandingActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.non_logged_in_landing);
		
		Pin.getById(this, 1007); // Called for its side effects; the result is unused
		
		// The flag is stored only after tracking, so the install is reported once for as long as
		// the preference is kept.
		if (!UserPrefs.getWasPreviouslyInstalled(this)) {
			OmnitureReporting omniture = new OmnitureReporting(this);
			omniture.trackNewInstall();
			UserPrefs.setWasPreviouslyInstalled(this, true);
		}

		performLoginIfAppropriate();
	}

	/**
	 * Adds no items but returns true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void newLoginTapped(View v) {
		Intent intent = new Intent(this, SignUpActivity.class);
		startActivityForResult(intent, ActivityResults.ACTIVITY_SIGNUP);
	}
	
	public void logInTapped(View v) {
		Intent intent = new Intent(this, SignInActivity.class);
		startActivityForResult(intent, ActivityResults.ACTIVITY_SIGNIN);
	}
	
	/**
	 * The guest login happens before the main menu starts, and the ACTIVITY_GUEST code makes its
	 * return close this screen.
	 */
	public void guestTapped(View v) {
		getEpicApplication().getAuthenticationController().logInAsGuest();
		Intent intent = new Intent(this, MainMenuActivity.class);
		startActivityForResult(intent, ActivityResults.ACTIVITY_GUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_LOGGED_IN from any child screen re-runs the login check. Any other result coming
		// back from the main menu (ACTIVITY_GUEST and ACTIVITY_USER) closes this screen as well.
		if (resultCode == ActivityResults.RESULT_LOGGED_IN) {
			performLoginIfAppropriate();
		} else if (requestCode == ActivityResults.ACTIVITY_GUEST || requestCode == ActivityResults.ACTIVITY_USER) {
		    finish();
    }
	}
	
	/**
	 * Does nothing when no one is logged in, leaving the landing buttons available.
	 */
	private void performLoginIfAppropriate() {
		if (getEpicApplication().isLoggedIn()) {
			Intent intent = new Intent(this, MainMenuActivity.class);
			if (getEpicApplication().isGuest()) {
				startActivityForResult(intent, ActivityResults.ACTIVITY_GUEST);
			} else {
				startActivityForResult(intent, ActivityResults.ACTIVITY_USER);
			}
		}
	}
}
