/*
 * Robolectric tests that walk SignUpActivity's steps 0 to 4 against the BackendServer, from the
 * pass number to the welcome text and the member menu. Helpers type into fields, tap Continue and
 * read each alert as "title: message". This lets the validation rules be checked one at a time: a
 * test fills in the reported field and taps again. Each pass number picks a backend case the tests
 * rely on: an ordinary pass, a generic pass with an activation code, a pass already registered, a
 * pass held by an account that signs in to finish, and an unknown number.
 */
package com.obrenix.epicmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obrenix.epicmix.activities.MainMenuActivity;
import com.obrenix.epicmix.activities.SignInActivity;
import com.obrenix.epicmix.activities.SignUpActivity;
import com.obrenix.epicmix.activities.WebPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	/** Taps Continue and returns the alert it raised as "title: message", dismissed with its button. */
	private static String alertOnContinue(Phone phone) {
		phone.tap(R.id.continueButton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog can still return an alert dismissed earlier, so isShowing makes
		// sure this tap raised a new one.
		assertTrue("no alert shown", dialog != null && dialog.isShowing());
		String seen = shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
		phone.click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		// If the form is still on top, Continue must be enabled again for the next try. When
		// dismissing moved to another screen, such as sign-in for a registered pass, the check is
		// skipped.
		assertTrue(!(phone.top() instanceof SignUpActivity) || phone.view(R.id.continueButton).isEnabled());
		return seen;
	}

	/** Taps a list-picker field and picks that entry, as the user does. */
	private static void pick(Phone phone, int field, String entry) {
		phone.tap(field);
		ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The entry is found by its text among the picker's items, so the test depends on the
		// list's exact wording. settle then lets the field show the choice.
		picker.clickOnItem(Arrays.asList(picker.getItems()).indexOf(entry));
		phone.settle();
	}

	private static Phone passEntered(String pass) {
		// Every sign-up test starts here, with the pass typed but Continue not yet tapped. The
		// caller can then either tap on or read the resulting alert through alertOnContinue.
		return Phone.launchToLanding().tapText(R.string.get_new_login).type(R.id.sign_up_0_pass_number, pass);
	}

	private static void account(Phone phone, String email, String confirm, String password, String confirmPassword) {
		// Separate confirm arguments let a test set up the email-mismatch and password-mismatch
		// cases.
		phone.type(R.id.sign_up_3_email, email).type(R.id.sign_up_3_confirm_email, confirm)
				.type(R.id.sign_up_3_password, password).type(R.id.sign_up_3_confirm_password, confirmPassword);
	}

	private static void startToMember(Phone phone, String email) {
		// Every successful sign-up ends here. The welcome text names the account email, and the
		// menu's application must no longer treat the user as a guest.
		assertEquals("Welcome! Your account for " + email + " is ready.", phone.text(R.id.sign_up_welcome));
		phone.tapText(R.string.sign_up_start_now).top(MainMenuActivity.class);
		assertFalse(phone.top(MainMenuActivity.class).getEpicApplication().isGuest());
	}

	@Test
	public void nonGenericPassCreatesAccountThatSignsInAgain() {
		Phone phone = passEntered("200300400").tap(R.id.continueButton);
		assertTrue(phone.shown(R.id.signup_1) && phone.shown(R.id.signup_1_normal));
		phone.view(R.id.sign_up_1_terms_check).performClick();
		// For an ordinary pass, step 1 takes accepted terms, a last name and a zip, which the
		// backend matches against the pass.
		phone.type(R.id.signup_1_normal_last_name, "Brooks").type(R.id.signup_1_normal_zip, "80435").tap(R.id.continueButton);
		assertTrue(phone.shown(R.id.signup_2));
		assertEquals("Confirm that this is your pass to continue.", ((TextView) ((ViewGroup) phone.view(R.id.signup_2)).getChildAt(0)).getText().toString());
		assertEquals("Season Pass 200300400", phone.text(R.id.sign_up_2_pass_type) + " " + phone.text(R.id.sign_up_2_pass_number));
		phone.tap(R.id.continueButton);
		assertTrue(phone.shown(R.id.signup_3));
		account(phone, "dana@example.com", "dana@example.com", "dana123", "dana123");
		phone.tap(R.id.continueButton);
		assertTrue(phone.shown(R.id.signup_4));
		// No step-4 field is typed in, so the first name, state, zip and birthdate all come
		// prefilled for this pass.
		assertEquals("Dana Brooks, Colorado 80435, 07/22/1990", phone.text(R.id.sign_up_4_first_name) + " "
				+ phone.text(R.id.sign_up_4_last_name) + ", " + phone.text(R.id.sign_up_4_state) + " "
				+ phone.text(R.id.sign_up_4_zip) + ", " + phone.text(R.id.sign_up_4_birthdate));
		phone.tap(R.id.continueButton);
		startToMember(phone, "dana@example.com");

		phone.tap(R.id.settings_button).tap(R.id.log_out_button);
		// The positive button confirms the log-out. Signing in again with the new email and
		// password then shows the account exists on the backend.
		phone.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		phone.tapText(R.string.log_in_now).signIn("dana@example.com", "dana123").top(MainMenuActivity.class);
	}

	@Test
	public void genericPassWithActivationCodeAndStep4CheckedFieldByField() {
		Phone phone = passEntered("300400500").tap(R.id.continueButton);
		assertTrue(phone.shown(R.id.signup_1_generic) && !phone.shown(R.id.signup_1_normal));
		phone.view(R.id.sign_up_1_terms_check).performClick();
		// A wrong activation code raises an alert and keeps the form on step 1. The matching code
		// then moves on to step 2.
		assertEquals("Error: The activation number does not match this pass.", alertOnContinue(phone.type(R.id.sign_up_generic_activation_code, "XX99")));
		phone.type(R.id.sign_up_generic_activation_code, "AB12CD").tap(R.id.continueButton);
		assertEquals("4-Day Ticket 300400500", phone.text(R.id.sign_up_2_pass_type) + " " + phone.text(R.id.sign_up_2_pass_number));
		phone.tap(R.id.continueButton);
		account(phone, "kim@example.com", "kim@example.com", "kimkim", "kimkim");
		phone.tap(R.id.continueButton);
		assertTrue(phone.shown(R.id.signup_4));
		// For the generic pass, step 4 starts empty. Each tap below reports the next missing
		// field, in the order the form checks them.
		assertEquals("", phone.text(R.id.sign_up_4_first_name));

		assertEquals("Error: Please select Male or Female", alertOnContinue(phone));
		phone.view(R.id.sign_up_4_sex_female).performClick();
		assertEquals("Error: First name is missing", alertOnContinue(phone));
		phone.type(R.id.sign_up_4_first_name, "Kim");
		assertEquals("Error: Last name is missing", alertOnContinue(phone));
		phone.type(R.id.sign_up_4_last_name, "Lee");
		assertEquals("Error: Country is missing", alertOnContinue(phone));
		pick(phone, R.id.sign_up_4_country, "Canada");
		// Canada disables the state picker, so the next missing field is zip. Picking United
		// States again makes state required before zip.
		assertFalse(phone.view(R.id.sign_up_4_state).isEnabled());
		assertEquals("Error: Zip is missing", alertOnContinue(phone));
		pick(phone, R.id.sign_up_4_country, "United States");
		assertEquals("Error: State is missing", alertOnContinue(phone));
		pick(phone, R.id.sign_up_4_state, "Utah");
		assertEquals("Error: Zip is missing", alertOnContinue(phone));
		phone.type(R.id.sign_up_4_zip, "84060");
		assertEquals("Error: Notification email is missing", alertOnContinue(phone));
		phone.type(R.id.sign_up_4_notification_email, "kim@example.com");
		assertEquals("Error: Birthdate is missing", alertOnContinue(phone));
		phone.tap(R.id.sign_up_4_birthdate_button);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 1 here shows as 02 in the birthdate text.
		date.updateDate(1995, 1, 3);
		phone.click(date.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("United States, Utah, 02/03/1995", phone.text(R.id.sign_up_4_country) + ", "
				+ phone.text(R.id.sign_up_4_state) + ", " + phone.text(R.id.sign_up_4_birthdate));
		phone.tap(R.id.continueButton);
		startToMember(phone, "kim@example.com");
	}

	@Test
	public void passAlreadyRegisteredSignsInItsOwner() {
		Phone phone = passEntered("100200300");
		// Dismissing the alert opens sign-in, and the pass's owner then reaches the menu.
		assertEquals("Please Sign In: This pass is already registered. Please sign in with its account.", alertOnContinue(phone));
		phone.top(SignInActivity.class);
		phone.signIn("jordan", "powder1").top(MainMenuActivity.class);
	}

	@Test
	public void passOfAnAnonymousAccountGoesOnAtStep2AfterSignIn() {
		Phone phone = passEntered("400500600");
		// The alert is dismissed unread. Signing in to the pass's account resumes sign-up at step
		// 2 with the same pass number.
		alertOnContinue(phone);
		phone.signIn("casey@example.com", "casey123").top(SignUpActivity.class);
		assertTrue(phone.shown(R.id.signup_2));
		assertEquals("400500600", phone.text(R.id.sign_up_2_pass_number));
		phone.tap(R.id.continueButton);
		// Step 4 arrives filled from the signed-in account's details.
		assertEquals("Casey", phone.text(R.id.sign_up_4_first_name));
		phone.tap(R.id.continueButton);
		startToMember(phone, "casey@example.com");
	}

	@Test
	public void anonymousAccountSignInAttachesItsPass() {
		Phone phone = Phone.launchSignedIn("casey@example.com", "casey123");
		phone.top(SignUpActivity.class);
		// Signing in alone opens sign-up at step 2 with the account's pass, and step 0 is never
		// shown.
		assertTrue(phone.shown(R.id.signup_2) && !phone.shown(R.id.signup_0));
		assertEquals("Season Pass 400500600", phone.text(R.id.sign_up_2_pass_type) + " " + phone.text(R.id.sign_up_2_pass_number));
		phone.tap(R.id.continueButton);
		assertTrue(phone.shown(R.id.signup_4));
		assertEquals("Casey Nguyen", phone.text(R.id.sign_up_4_first_name) + " " + phone.text(R.id.sign_up_4_last_name));
		// Leaving the app and coming back keeps the step and the user's edits.
		phone.type(R.id.sign_up_4_first_name, "Cass").leaveAndReturn();
		assertTrue(phone.shown(R.id.signup_4));
		assertEquals("Cass", phone.text(R.id.sign_up_4_first_name));
		phone.type(R.id.sign_up_4_first_name, "Casey");
		phone.tap(R.id.continueButton);
		startToMember(phone, "casey@example.com");
	}

	@Test
	public void stepChecksAndBackendAnswersShowInAlerts() {
		Phone phone = passEntered("999");
		// An unknown number is refused by the backend. A valid number with the server stopped
		// gives the networking alert instead, and after the restart the same number reaches step
		// 1.
		assertEquals("Error: We could not find that pass number. Please check it and try again.", alertOnContinue(phone));
		BackendServer.stop();
		assertEquals("Error: A networking error has occurred.  Please try again.", alertOnContinue(phone.type(R.id.sign_up_0_pass_number, "200300400")));
		BackendServer.start();
		phone.tap(R.id.continueButton);

		// Step 1 checks terms first, then last name, then zip, and only then asks the backend
		// whether they match the pass.
		assertEquals("Error: Please accept Terms & Conditions", alertOnContinue(phone));
		phone.view(R.id.sign_up_1_terms_check).performClick();
		assertEquals("Error: Last name is missing", alertOnContinue(phone));
		phone.type(R.id.signup_1_normal_last_name, "Brooks");
		assertEquals("Error: Zip is missing", alertOnContinue(phone));
		phone.type(R.id.signup_1_normal_zip, "11111");
		assertEquals("Error: The last name and zip code do not match this pass.", alertOnContinue(phone));
		// The first Continue leaves step 1 and the second confirms the pass on step 2, landing on
		// step 3.
		phone.type(R.id.signup_1_normal_zip, "80435").tap(R.id.continueButton).tap(R.id.continueButton);

		// Step 3 reports a missing, mismatched or malformed email first. After that it reports a
		// password under six characters and mismatched passwords. Last comes an email already in
		// use, which keeps the form on step 3.
		assertEquals("Error: Email is missing", alertOnContinue(phone));
		account(phone, "dana@example.com", "dana@example.org", "", "");
		assertEquals("Error: Email addresses don't match", alertOnContinue(phone));
		account(phone, "dana@", "dana@", "", "");
		assertEquals("Error: Invalid Email", alertOnContinue(phone));
		account(phone, "dana@example.com", "dana@example.com", "12345", "12345");
		assertEquals("Error: Password should be at least 6 characters", alertOnContinue(phone));
		account(phone, "dana@example.com", "dana@example.com", "123456", "654321");
		assertEquals("Error: Passwords do not match", alertOnContinue(phone));
		account(phone, "jordan@example.com", "jordan@example.com", "123456", "123456");
		assertEquals("Error: An account already uses this email address. Please sign in.", alertOnContinue(phone));
		assertTrue(phone.shown(R.id.signup_3));
	}

	@Test
	public void termsPrivacyAndPhoneLinksOpenTheirScreens() {
		Phone phone = passEntered("200300400").tap(R.id.continueButton);
		TextView terms = phone.view(R.id.sign_up_1_terms);
		// The terms text holds two links, terms first, then privacy. Each one opens
		// WebPageActivity with HTML containing its title, and back returns to step 1.
		ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
		String[] titles = { "Terms and Conditions", "Privacy Policy" };
		assertEquals(2, links.length);
		for (int i = 0; i < 2; i++) {
			links[i].onClick(terms);
			phone.settle().top(WebPageActivity.class);
			WebView web = phone.view(R.id.web_view);
			assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(titles[i]));
			phone.back().top(SignUpActivity.class);
			assertTrue(phone.shown(R.id.signup_1));
		}

		// The customer-service number in each step's note opens the dialer.
		for (int note : new int[] { R.id.sign_up_0_note, R.id.sign_up_1a_note, R.id.sign_up_2_note, R.id.sign_up_3_note }) {
			TextView view = phone.view(note);
			ClickableSpan[] phoneLinks = ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class);
			assertEquals(1, phoneLinks.length);
			phoneLinks[0].onClick(view);
			// Each note's single link sends an ACTION_VIEW intent for a tel: address that Phone
			// keeps in its external list. Removing it leaves the list empty for the next note's
			// check.
			Intent dial = phone.settle().external.remove(0);
			assertEquals(Intent.ACTION_VIEW + " tel:8005550100", dial.getAction() + " " + dial.getDataString());
		}
	}
}
