/*
 * Robolectric tests for the settings screen: per-network share settings loaded from and saved to
 * the backend, cancel, rotation, the calls to action for an unlinked network or a failed load, the
 * options-menu entry, the feedback e-mail, the help web pages and logging out. settings() signs in
 * and opens the screen, and the boxes helper turns the four checkboxes into a string of ones and
 * zeros so that a whole state is checked in one comparison. Web pages are read back from the HTML
 * last handed to the WebView, and dialogs are answered through Robolectric's shadows.
 */
package com.obrenix.epicmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.obrenix.epicmix.activities.MainMenuActivity;
import com.obrenix.epicmix.activities.NonLoggedInLandingActivity;
import com.obrenix.epicmix.activities.SettingsActivity;
import com.obrenix.epicmix.activities.WebPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The order here fixes the order of the digits that boxes returns.
	 */
	private static final int[] BOXES = { R.id.checkbox_levelup, R.id.checkbox_checkins, R.id.checkbox_photos, R.id.checkbox_pins };

	private static Phone settings() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.settings_button);
		phone.top(SettingsActivity.class);
		return phone;
	}

	/** The four boxes as the user sees them, level-up, check-ins, photos, pins: "1010". */
	private static String boxes(Phone phone) {
		String shown = "";
		for (int id : BOXES) {
			// One character per box, in BOXES order, so level-up and photos checked read "1010".
			shown += ((CheckBox) phone.view(id)).isChecked() ? "1" : "0";
		}
		return shown;
	}

	private static String cta(Phone phone) {
		assertTrue(phone.shown(R.id.cta_text));
		// The call to action replaces the form, so the checkboxes must be hidden.
		assertFalse(phone.shown(R.id.checkbox_levelup));
		return phone.text(R.id.cta_text);
	}

	@Test
	public void shareSettingsShowTheBackendsAndSaveThem() {
		Phone phone = settings().tap(R.id.facebook_button);
		assertEquals("Share to Facebook", phone.text(R.id.share_header));
		// The backend's stored Facebook settings load as "1011".
		assertEquals("1011", boxes(phone));
		// Toggling check-ins and pins turns "1011" into "1110"; saving returns to the network
		// list.
		phone.tap(R.id.checkbox_checkins).tap(R.id.checkbox_pins).tap(R.id.saveButton);
		assertTrue(phone.shown(R.id.facebook_button));

		phone.back().tap(R.id.settings_button).tap(R.id.facebook_button);
		// Reopening loads "1110" from the backend, so the save reached it.
		assertEquals("1110", boxes(phone));
	}

	@Test
	public void cancelLeavesTheSettings() {
		Phone phone = settings().tap(R.id.facebook_button);
		// The level-up box is toggled and then discarded by cancel.
		phone.tap(R.id.checkbox_levelup).tap(R.id.cancelButton);
		assertTrue(phone.shown(R.id.twitter_button));
		phone.back().tap(R.id.settings_button).tap(R.id.facebook_button);
		// Reopening still shows the original "1011".
		assertEquals("1011", boxes(phone));
	}

	@Test
	public void aTurnedPhoneKeepsTheSharePage() {
		Phone phone = settings().tap(R.id.facebook_button).rotate();
		// After rotation there is still a single share page, not a second one stacked on the
		// first.
		assertEquals(1, phone.shownViews(R.id.share_header).size());
		assertEquals("Share to Facebook", phone.text(R.id.share_header));
		assertEquals("1011", boxes(phone));
		phone.tap(R.id.cancelButton);
		assertEquals(1, phone.shownViews(R.id.twitter_button).size());
	}

	@Test
	public void networkNotLinkedShowsConnectCta() {
		Phone phone = settings().tap(R.id.twitter_button);
		// The account has not linked Twitter, so the call to action is formatted with that
		// network's name.
		assertEquals(phone.top().getString(R.string.cta_no_user_sharing, "Twitter"), cta(phone));
	}

	@Test
	public void failedLoadShowsNoNetwork() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1");
		BackendServer.stop();
		phone.tap(R.id.settings_button).tap(R.id.facebook_button);
		assertEquals(phone.top().getString(R.string.cta_no_network), cta(phone));
	}

	@Test
	public void settingsOptionOpensSettings() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.mountains_button);
		Menu menu = new RoboMenu(phone.top());
		// The menu is built by calling onCreateOptionsMenu on a RoboMenu, then the item titled
		// Settings is clicked.
		phone.top().onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if ("Settings".equals(menu.getItem(i).getTitle().toString())) {
				((RoboMenuItem) menu.getItem(i)).click();
			}
		}
		// Lets the started activity come up before checking that Settings is on top.
		phone.settle().top(SettingsActivity.class);
	}

	@Test
	public void feedbackOpensTheEmailChooser() {
		Phone phone = settings().tap(R.id.send_feedback_button);
		// phone.external records the intents sent outside the app; the first is a chooser wrapping
		// a SENDTO mail intent.
		Intent chooser = phone.external.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@example.com", mail.getDataString());
		assertEquals("Obrenix Ski Android feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void feedbackWithNoEmailAppSaysSo() {
		Phone phone = settings();
		// Makes Robolectric throw when no activity resolves a started intent, so the app's
		// no-mail-app toast is reached.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		phone.tap(R.id.send_feedback_button);
		assertEquals("No e-mail app is installed.", ShadowToast.getTextOfLatestToast());
	}

	private static String page(Phone phone) {
		// Reads the HTML most recently passed to loadDataWithBaseURL.
		return shadowOf((WebView) phone.top(WebPageActivity.class).findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void webPagesShowTheBackendsPage() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.faqs_button);
		// With the backend up, each page comes from the backend.
		assertTrue(page(phone).contains("<h1>Frequently Asked Questions</h1>"));
		phone.back().tap(R.id.settings_button).tap(R.id.privacy_policy_button);
		assertTrue(page(phone).contains("<h1>Privacy Policy</h1><p>We keep"));
		phone.back().tap(R.id.terms_button);
		assertTrue(page(phone).contains("<p>By using this app you agree"));
	}

	@Test
	public void webPagesWithBackendDownShowTheBundledPage() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1");
		BackendServer.stop();
		phone.tap(R.id.faqs_button);
		// With the backend down, the bundled copies are shown instead; the terms text is the same
		// in both cases.
		assertTrue(page(phone).contains("<h1>FAQs</h1>"));
		phone.back().tap(R.id.settings_button).tap(R.id.privacy_policy_button);
		assertTrue(page(phone).contains("<p>This privacy policy explains"));
		phone.back().tap(R.id.terms_button);
		assertTrue(page(phone).contains("<p>By using this app you agree"));
	}

	private static void confirmLogOut(Phone phone, int button) {
		phone.tap(R.id.log_out_button);
		// The newest dialog is the log-out confirmation.
		phone.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
	}

	@Test
	public void logOutAfterConfirmGoesToLandingAndTheNextLaunchStaysThere() {
		Phone phone = settings();
		confirmLogOut(phone, DialogInterface.BUTTON_NEGATIVE);
		phone.top(SettingsActivity.class);
		phone = Phone.launchToLanding();
		// After a declined log-out, the next launch still goes straight to the main menu.
		phone.top(MainMenuActivity.class);
		phone.tap(R.id.settings_button);
		confirmLogOut(phone, DialogInterface.BUTTON_POSITIVE);
		phone.top(NonLoggedInLandingActivity.class);
		// After a confirmed log-out, a fresh launch stays on the landing screen, so the stored
		// sign-in was cleared.
		Phone.launchToLanding().top(NonLoggedInLandingActivity.class);
	}
}
