/*
 * Robolectric tests that drive sign-in through the Phone helper against the local BackendServer.
 * They check that a successful sign-in reaches the member menu and that the stored session takes a
 * fresh launch straight there. They also check how failures are reported: the newest alert is
 * read, compared and dismissed, and the sign-in button must then be enabled again.
 */
package com.obrenix.epicmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.obrenix.epicmix.activities.MainMenuActivity;
import com.obrenix.epicmix.activities.SignInActivity;
import com.obrenix.epicmix.networking.Config;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * Index 1 of a TextView's compound drawables is the one drawn above its text. The shadow
	 * returns the resource id that drawable was created from, so a test can tell which icon a menu
	 * button shows.
	 */
	static int topIcon(Phone phone, int buttonId) {
		return shadowOf(((TextView) phone.view(buttonId)).getCompoundDrawables()[1]).getCreatedFromResId();
	}

	private static void assertAlert(String title, String message) {
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(title, shadowOf(alert).getTitle().toString());
		assertEquals(message, shadowOf(alert).getMessage().toString());
		// Dismissing the alert here lets the caller go on tapping the screen underneath it.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void signInReachesMemberMenuAndTheNextLaunchGoesStraightThere() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1");
		phone.top(MainMenuActivity.class);
		assertEquals(R.drawable.menu_icon_dashboard, topIcon(phone, R.id.dashboard_button));

		// This is a second launch with no sign-in step. The 3000 ms let the splash pass, so
		// reaching the menu shows that the first sign-in was stored.
		phone = Phone.launch().pass(3000);
		phone.top(MainMenuActivity.class);
		assertEquals(R.drawable.menu_icon_dashboard, topIcon(phone, R.id.dashboard_button));
	}

	@Test
	public void failedSignInsAlertAndReenableTheButton() {
		final Phone phone = Phone.launchToLanding();
		// What the action bar's spinner shows as each request's end is broadcast (this receiver
		// comes before the action bar's).
		final List<Integer> spinnerAtEnd = new ArrayList<Integer>();
		// The receiver is registered before the tap so it hears the failing request's end
		// broadcast. It records -1 when no spinner view is found.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				View spinner = phone.view(R.id.progress_spinner);
				spinnerAtEnd.add(spinner == null ? -1 : spinner.getVisibility());
			}
		}, new IntentFilter(Config.BROADCAST_NETWORK_ACTIVITY_END));
		phone.tapText(R.string.log_in_now);

		phone.type(R.id.username_text, "jordan").type(R.id.password_text, "wrong");
		phone.view(R.id.sign_in_button).performClick();
		assertFalse(phone.view(R.id.sign_in_button).isEnabled());
		assertEquals(View.VISIBLE, phone.view(R.id.progress_spinner).getVisibility());
		phone.settle().top(SignInActivity.class);
		assertAlert("Login Failed", "Username/Password is invalid. Please try again or call customer service at 800-555-0100");
		assertTrue(phone.view(R.id.sign_in_button).isEnabled());
		assertEquals(View.GONE, phone.view(R.id.progress_spinner).getVisibility());
		// This receiver ran before the action bar's own, so the last recorded value is still
		// VISIBLE, while the spinner checked just above has since gone.
		assertEquals(View.VISIBLE, (int) spinnerAtEnd.get(spinnerAtEnd.size() - 1));

		// With the server stopped, the request fails as a network error and raises the no-network
		// alert instead of the invalid-credentials one.
		BackendServer.stop();
		phone.signIn("jordan", "powder1").top(SignInActivity.class);
		assertAlert("Error", phone.top().getString(R.string.cta_no_network));
		assertTrue(phone.view(R.id.sign_in_button).isEnabled());

		BackendServer.start();
		// The fields still hold the valid credentials, so one tap after the restart succeeds,
		// which shows the two failures left the form usable.
		phone.tap(R.id.sign_in_button).top(MainMenuActivity.class);
	}
}
