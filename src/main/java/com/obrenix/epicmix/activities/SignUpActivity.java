/*
 * Drives a five-section sign-up wizard on one screen. Each Continue tap disables the button and
 * runs the step object for the visible section. That step either shows a local validation alert or
 * starts a SignUpController request, whose listener re-enables the button and, when the reply's
 * "errorMessage" is empty, reveals the next section through displayLayout. The pass number, pass
 * mode, chosen country and state indexes, and birth date fields are shared state: earlier steps
 * fill them and later steps read them. A pass that is already registered sends the user to
 * SignInActivity, whose result comes back through onActivityResult and onResume and jumps to the
 * pass-confirmation section in anonymous mode. The last step creates the account, logs in with the
 * entered credentials and shows a welcome view.
 */
package com.obrenix.epicmix.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.ActionBar;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.controllers.AuthenticationController;
import com.obrenix.epicmix.networking.controllers.SignUpController;
import com.obrenix.epicmix.networking.requests.Request;
import com.obrenix.epicmix.networking.requests.listeners.AuthenticationListener;
import com.obrenix.epicmix.networking.requests.listeners.RequestListener;
import com.obrenix.epicmix.utils.AlertUtils;
import com.obrenix.epicmix.utils.OmnitureReporting;
import com.obrenix.epicmix.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends BaseActivity {
	
	/**
	 * Each request listener in this class calls addDataRequest when its request starts and
	 * removeDataRequest when it finishes.
	 */
	private ActionBar mActionBar;
	private Button mCancelButton;
	private Button mContinueButton;

	/**
	 * Filled once in onCreate from the bundled JSON; the country dialog shows these entries in
	 * this order.
	 */
	private String[] mCountries;
	/**
	 * Stays -1 until the country dialog first opens, when it is seeded from the field's current
	 * text; after that it tracks the last pick.
	 */
	private int mSelectedCountryIndex = -1;

	private String[] mStates;
	/**
	 * Same rule as mSelectedCountryIndex, for the state dialog.
	 */
	private int mSelectedStateIndex = -1;

	/**
	 * Captured by CheckPassStep from section 0 and reused by both verification requests in
	 * VerifyAccountStep, so section 1 depends on section 0 having run.
	 */
	private String mPassNumber = "";
	/**
	 * Overwritten from the first-name field each time CreateAccountStep runs.
	 */
	private String mFirstName = "";
	private ScrollView mScroller;

	/**
	 * Chooses which entry of mSectionRunnables the Continue button runs; only displayLayout
	 * changes it.
	 */
	private int mCurrentIndex = 0;
	private View mSections[];
	/**
	 * Parallel to mSectionRunnables: when the section at index x is visible, the step at index x
	 * runs. Both arrays must keep the same order and length; for example, index 3 pairs section
	 * signup_3 with CheckEmailStep.
	 */
	private int mSectionIDs[] = { R.id.signup_0, R.id.signup_1, R.id.signup_2,
			R.id.signup_3, R.id.signup_4 };
	private Runnable mSectionRunnables[] = { new CheckPassStep(),
			new VerifyAccountStep(), new ConfirmPassStep(),
			new CheckEmailStep(), new CreateAccountStep() };
	/**
	 * Null until displayWelcomeLayout inflates the ViewStub, which is why hideWelcomeLayout checks
	 * for null.
	 */
	private View mWelcomeLayout;

	/**
	 * Passed to showDialog and matched in onCreateDialog to build the birth date picker.
	 */
	private static final int BIRTHDATE_DIALOG_ID = 0;
	private TextView mBirthdateDisplay;
	private Button mBirthdateDisclosureButton;
	/**
	 * -1 marks "not set" in all three fields. The month is zero-based, as DatePickerDialog and
	 * Calendar.MONTH use it, so 0 is January.
	 */
	private int mBirthYear = -1;
	private int mBirthMonth = -1;
	private int mBirthDay = -1;

	private EditText mCountry;
	private EditText mState;
	private EditText mZip;

	/**
	 * Read once in onCreate to pick the starting pass mode; when it is absent the mode defaults to
	 * PASS_MODE_NORMAL.
	 */
	public static final String INTENT_KEY_MODE = ".activities.SignupActivity.PassMode";

	/**
	 * Read by onResume in anonymous mode only. These values reach this activity's intent when
	 * onActivityResult merges the sign-in result's extras into it.
	 */
	public static final String INTENT_KEY_TYPE = ".activities.SignupActivity.PassType";
	public static final String INTENT_KEY_NUMBER = ".activities.SignupActivity.PassNumber";

	/**
	 * NORMAL verifies the pass with last name and zip, and GENERIC with an activation code.
	 * ANONYMOUS makes ConfirmPassStep fetch personal info instead of moving on to the email
	 * section.
	 */
	private static final int PASS_MODE_NORMAL = 0;
	private static final int PASS_MODE_GENERIC = 1;
	public static final int PASS_MODE_ANONYMOUS = 2;

	/**
	 * Starts from the intent. It is overwritten by CheckPassStep's reply and by the OK button of
	 * the "Please Sign In" alert.
	 */
	private int mPassMode;

	/**
	 * Finishes without calling setResult, so the caller receives the default cancelled result.
	 */
	private View.OnClickListener cancelButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_up);

		// Looked up from the fragment manager rather than with findViewById because the action bar
		// is a fragment.
		mActionBar = (ActionBar) getSupportFragmentManager().findFragmentById(
				R.id.action_bar);

		Intent i = getIntent();
		// Reading the mode here, rather than in onResume, keeps the value CheckPassStep later
		// assigns from being reset on every resume.
		mPassMode = i.getIntExtra(INTENT_KEY_MODE, PASS_MODE_NORMAL);

		mCancelButton = (Button) findViewById(R.id.cancelButton);
		mContinueButton = (Button) findViewById(R.id.continueButton);

		mCancelButton.setOnClickListener(cancelButtonListener);
		mContinueButton.setOnClickListener(continueButtonListener);

		// Looked up once so displayLayout and hideAllLayouts can switch sections by index without
		// further lookups.
		mSections = new View[mSectionIDs.length];
		for (int x = 0; x < mSectionIDs.length; x++)
			mSections[x] = findViewById(mSectionIDs[x]);

		// Load countries
		loadCountries();

		// load states
		loadStates();

		// Setup birthdate button
		mBirthdateDisplay = (TextView) findViewById(R.id.sign_up_4_birthdate);
		mBirthdateDisclosureButton = (Button) findViewById(R.id.sign_up_4_birthdate_button);
		mBirthdateDisplay.setOnClickListener(birthdateClickListener);
		mBirthdateDisclosureButton.setOnClickListener(birthdateClickListener);

		// country state zip
		mCountry = (EditText) findViewById(R.id.sign_up_4_country);
		mState = (EditText) findViewById(R.id.sign_up_4_state);
		mZip = (EditText) findViewById(R.id.sign_up_4_zip);

		// Country and state are not focusable, so a tap opens a picker dialog instead of the
		// keyboard. Their text changes only through the dialogs or through server data in
		// GetInfoListener.
		mCountry.setFocusable(false);
		mCountry.setOnClickListener(countryClickListener);
		mState.setFocusable(false);
		mState.setOnClickListener(stateClickListener);

		mScroller = (ScrollView) findViewById(R.id.signup_scroller);

		linkifyText();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume but returns early unless both the pass type and the pass number
		// extras are present. Removing the number extra below makes later resumes return here too.
		if (PASS_MODE_ANONYMOUS == mPassMode) {

			Intent intent = getIntent();
			String passType = intent.getStringExtra(INTENT_KEY_TYPE);
			String passNumber = intent.getStringExtra(INTENT_KEY_NUMBER);

			if (TextUtils.isEmpty(passType) || TextUtils.isEmpty(passNumber))
				return;
			// Taken once, so a later resume leaves the section the user has reached.
			intent.removeExtra(INTENT_KEY_NUMBER);

			// move the cookie if needed
			String authCookie = AuthenticationController.getSessionToken(this,
					AuthenticationController.AUTHENTICATION_COOKIE_KEY);
			// Copies a stored authentication cookie into the session slot and blanks the
			// authentication slot; with no authentication cookie, both slots stay as they are.
			if (!TextUtils.isEmpty(authCookie)) {
				AuthenticationController.setSessionToken(this, authCookie,
						AuthenticationController.SESSION_COOKIE_KEY);
				AuthenticationController.setSessionToken(this, "",
						AuthenticationController.AUTHENTICATION_COOKIE_KEY);
			}

			EditText email = (EditText) findViewById(R.id.sign_up_3_email);
			EditText password = (EditText) findViewById(R.id.sign_up_3_password);

			// Section 3 is skipped on this path, but CreateAccountStep still reads email and
			// password from its fields, so they are filled here from the stored sign-in
			// credentials.
			email.setText(AuthenticationController.getUserEmail(this));
			password.setText(AuthenticationController.getUserPassword(this));

			// showPassInfo fills section 2's labels. After displayLayout(2) sets mCurrentIndex to
			// 2, the next Continue tap runs ConfirmPassStep.
			hideAllLayouts();
			showPassInfo(passType, passNumber);
			mContinueButton.setEnabled(true);
			displayLayout(2);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_LOGGED_IN is passed back to this activity's caller before finishing.
		// onStartButtonTapped sends the same code, so a caller sees one code for a completed
		// sign-up from either path.
		if (ActivityResults.RESULT_LOGGED_IN == resultCode) {
			setResult(ActivityResults.RESULT_LOGGED_IN);
			finish();
		} else if (data != null) {
			// An anonymous sign-in from step 0 hands back its pass for onResume.
			getIntent().putExtras(data);
		}
	}

	/**
	 * Loads the country names from the bundled countries JSON resource.
	 */
	private void loadCountries() {
		// Load countries
		String data = StringUtils
				.readRawResourceAsString(this, R.raw.countries);
		// Expects an object holding a "countries" array of strings. A document that fails to parse
		// is only logged, and mCountries keeps its earlier value.
		try {
			JSONObject json = new JSONObject(data);
			JSONArray jsonCountries = json.optJSONArray("countries");
			ArrayList<String> countries = new ArrayList<String>();
			for (int x = 0; x < jsonCountries.length(); x++) {
				countries.add(jsonCountries.optString(x));
			}

			mCountries = new String[countries.size()];
			// toArray fills the presized array and returns it, so the second assignment keeps the
			// same array.
			mCountries = countries.toArray(mCountries);

		} catch (JSONException e) {
			Log.e(this.toString(), e.toString());
		}
	}

	/**
	 * Uses the countries list to determine the index of the passed in country
	 * name. Returns 0 as default if the country cannot be found.
	 */
	private int getIndexOfCountry(String country) {
		// Case-insensitive linear search: "canada" matches an entry spelled "Canada". The fallback
		// of 0 preselects the first entry in the list.
		int len = mCountries.length;
		for (int x = 0; x < len; x++) {
			if (country.equalsIgnoreCase(mCountries[x]))
				return x;
		}
		return 0;
	}

	/**
	 * Loads the state names from the bundled states JSON resource.
	 */
	private void loadStates() {
		// Load states
		String data = StringUtils.readRawResourceAsString(this, R.raw.states);
		try {
			JSONObject json = new JSONObject(data);
			JSONArray jsonStates = json.optJSONArray("states");
			ArrayList<String> states = new ArrayList<String>();
			for (int x = 0; x < jsonStates.length(); x++) {
				states.add(jsonStates.optString(x));
			}

			mStates = new String[states.size()];
			mStates = states.toArray(mStates);

		} catch (JSONException e) {
			Log.e(this.toString(), e.toString());
		}
	}

	/**
	 * Uses the states list to determine the index of the passed in state name.
	 * Returns 0 as default if the state cannot be found.
	 */
	private int getIndexOfState(String state) {
		// Lowercases both sides to get the same case-insensitive match as getIndexOfCountry. Empty
		// or unknown text falls back to index 0.
		state = state.toLowerCase();
		int len = mStates.length;
		for (int x = 0; x < len; x++) {
			if (state.equals(mStates[x].toLowerCase()))
				return x;
		}
		return 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items to the menu.
		return true;
	}

	private void hideButtons() {
		mCancelButton.setVisibility(View.GONE);
		mContinueButton.setVisibility(View.GONE);
	}

	private void showButtons() {
		mCancelButton.setVisibility(View.VISIBLE);
		mContinueButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Also hides the welcome view, and through hideWelcomeLayout shows Cancel and Continue again,
	 * so any switch to a section restores the buttons.
	 */
	private void hideAllLayouts() {
		for (int x = 0; x < mSectionIDs.length; x++) {
			mSections[x].setVisibility(View.GONE);
		}

		hideWelcomeLayout();
	}

	private void displayLayout(int index) {
		// Out-of-range indexes are ignored, leaving the current section and mCurrentIndex
		// unchanged.
		if (index < mSections.length) {
			hideAllLayouts();
			mSections[index].setVisibility(View.VISIBLE);

			// Updating the index here is what moves the Continue button on to the next step's
			// Runnable.
			mCurrentIndex = index;

			mScroller.scrollTo(0, 0);
		}
	}

	public void onStartButtonTapped(View v) {
		setResult(ActivityResults.RESULT_LOGGED_IN);
		finish();
	}

	private void hideWelcomeLayout() {
		showButtons();

		if (mWelcomeLayout != null)
			mWelcomeLayout.setVisibility(View.GONE);
	}

	/**
	 * hideAllLayouts shows the buttons through hideWelcomeLayout, so hideButtons must run after it
	 * or the buttons would stay visible.
	 */
	private void displayWelcomeLayout() {
		hideAllLayouts();

		hideButtons();

		// The stub is inflated only once. The welcome text is formatted with the stored user email
		// on that first inflation and not refreshed on later calls.
		if (mWelcomeLayout == null) {
			mWelcomeLayout = ((ViewStub) findViewById(R.id.stub_welcome))
					.inflate();

			TextView text = (TextView) mWelcomeLayout
					.findViewById(R.id.sign_up_welcome);
			text.setText(getResources().getString(R.string.sign_up_welcome,
					AuthenticationController.getUserEmail(this)));
		}

		mWelcomeLayout.setVisibility(View.VISIBLE);

		mScroller.scrollTo(0, 0);
	}

	/**
	 * Fills section 2's pass labels; called from onResume with intent extras and from
	 * VerifyAccountStep with the first pass profile.
	 */
	private void showPassInfo(String passTypeText, String passNumberText) {
		TextView passType = (TextView) findViewById(R.id.sign_up_2_pass_type);
		TextView passNumber = (TextView) findViewById(R.id.sign_up_2_pass_number);

		passType.setText(passTypeText);
		passNumber.setText(passNumberText);
	}

	/**
	 * Shared by every requestDidFail in this class and by CreateAccountStep when its reply cannot
	 * be parsed.
	 */
	private void displayNetworkException() {
		AlertUtils
				.displayAlert(this, "Error",
						"A networking error has occurred.  Please try again.",
						"OK");
	}

	/**
	 * Month/day/year with zero padding: 7 March 1990 is shown as "03/07/1990". CreateAccountStep
	 * sends the same pattern to the server.
	 */
	private void setBirthdateDisplayValue(Date birthdate) {
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("MM/dd/yyyy");
		mBirthdateDisplay.setText(displayDateFormat.format(birthdate));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Managed dialogs are built once per id and reused by later showDialog calls, so this
		// starting date applies only the first time the picker opens.
		case BIRTHDATE_DIALOG_ID:
			// Populate dialog with today's date if not already set.
			if (-1 == mBirthYear || -1 == mBirthMonth || -1 == mBirthDay) {
				Date now = new Date();
				Calendar gc = Calendar.getInstance();
				gc.setTime(now);
				mBirthYear = gc.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based, matching the month argument DatePickerDialog
				// expects.
				mBirthMonth = gc.get(Calendar.MONTH);
				mBirthDay = gc.get(Calendar.DAY_OF_MONTH);
			}
			dialog = new DatePickerDialog(this, birthdateSetListener,
					mBirthYear, mBirthMonth, mBirthDay);
			break;
		}

		return dialog;
	}

	private View.OnClickListener birthdateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showDialog(BIRTHDATE_DIALOG_ID);
		}

	};

	private DatePickerDialog.OnDateSetListener birthdateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// monthOfYear arrives zero-based and is stored as it is, which keeps it consistent
			// with getDateOfBirth's Calendar.set.
			mBirthYear = year;
			mBirthMonth = monthOfYear;
			mBirthDay = dayOfMonth;

			Date dob = getDateOfBirth();

			setBirthdateDisplayValue(dob);
		}

	};

	/**
	 * Starts from the current instant and replaces only year, month and day, so the time of day
	 * stays at "now". For example, 1990, 2, 7 gives 7 March 1990.
	 */
	private Date getDateOfBirth() {
		// Generate a date from the current values.
		Calendar gc = Calendar.getInstance();
		gc.set(Calendar.YEAR, mBirthYear);
		gc.set(Calendar.MONTH, mBirthMonth);
		gc.set(Calendar.DAY_OF_MONTH, mBirthDay);

		return gc.getTime();
	}

	private View.OnClickListener countryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SignUpActivity.this);

			builder.setTitle("Country");
			// The index is seeded only on first open. It comes from the field's text, which the
			// server may have filled, or from "United States" when the field is empty; unknown
			// names land on index 0.
			if (mSelectedCountryIndex == -1) {
				String country = mCountry.getText().toString();
				if (TextUtils.isEmpty(country)) {
					country = "United States";
				}

				mSelectedCountryIndex = getIndexOfCountry(country);
			}
			builder.setSingleChoiceItems(mCountries, mSelectedCountryIndex,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// After a valid pick, updateCountryStateZipFields runs so the state
							// and zip fields match the rules for the new country.
							if (item < mCountries.length) {
								mCountry.setText(mCountries[item]);
								mSelectedCountryIndex = item;
								updateCountryStateZipFields();
							}

							// Dismissing on every tap makes the single-choice list act as a
							// one-tap picker.
							dialog.dismiss();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}

	};

	private View.OnClickListener stateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SignUpActivity.this);
			builder.setTitle("State");
			// Seeded from the field's text on first open only; empty or unknown text selects index
			// 0.
			if (mSelectedStateIndex == -1) {
				mSelectedStateIndex = getIndexOfState(mState.getText()
						.toString());
			}
			builder.setSingleChoiceItems(mStates, mSelectedStateIndex,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							if (item < mStates.length) {
								mState.setText(mStates[item]);
								mSelectedStateIndex = item;
							}

							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

	};

	/**
	 * Exact, case-insensitive comparison of the whole field, so "United States" requires a state
	 * and any other text does not.
	 */
	private boolean isStateRequired() {
		return mCountry.getText().toString().equalsIgnoreCase("united states");
	}

	/**
	 * Zip is required for the United States and for Canada: "Canada" needs a zip but no state.
	 */
	private boolean isZipRequired() {
		String country = mCountry.getText().toString();
		return isStateRequired() || country.equalsIgnoreCase("canada");
	}

	/**
	 * Clears and disables whichever of state and zip the current country does not need. Called
	 * after a country pick and after a server prefill; for "Canada", the state is cleared and
	 * disabled while zip stays editable.
	 */
	private void updateCountryStateZipFields() {
		// State
		if (isStateRequired()) {
			mState.setEnabled(true);
		} else {
			mState.setText("");
			mState.setEnabled(false);
		}

		// Zip
		if (isZipRequired()) {
			mZip.setEnabled(true);
			mZip.setFocusable(true);
			// setFocusable(false) also clears focusable-in-touch-mode, so both flags must be set
			// again here or the zip field could not gain focus from a touch.
			mZip.setFocusableInTouchMode(true);
		} else {
			mZip.setText("");
			mZip.setEnabled(false);
			mZip.setFocusable(false);
		}
	}

	/*****************************************************************
	 * 
	 * NetworkListeners
	 * 
	 *****************************************************************/

	private class GetInfoListener implements RequestListener {

		/**
		 * Shared by ConfirmPassStep (anonymous mode) and CheckEmailStep. On an empty error message
		 * it shows section 4, prefilled unless the pass is generic. A reply that cannot be parsed
		 * only re-enables Continue.
		 */
		@Override
		public void requestDidSucceed(Request request, String data) {
			// Allow continue
			mContinueButton.setEnabled(true);

			JSONObject json;
			try {
				json = new JSONObject(data);
			} catch (JSONException e) {
				return;
			}

			// Check for error message.
			String errorMessage = json.optString("errorMessage", "");
			if (errorMessage.equals("")) {
				EditText firstName = (EditText) findViewById(R.id.sign_up_4_first_name);
				EditText lastName = (EditText) findViewById(R.id.sign_up_4_last_name);
				EditText notificationEmail = (EditText) findViewById(R.id.sign_up_4_notification_email);

				JSONObject personalInfo = json
						.optJSONObject("personalInformation");
				// Generic passes skip the prefill and keep whatever section 4 already holds.
				if (PASS_MODE_GENERIC != mPassMode) {
					firstName.setText(personalInfo
							.optString("FirstName"));
					lastName.setText(personalInfo
							.optString("LastName"));

					mCountry.setText(personalInfo
							.optString("Country"));
					mState.setText(personalInfo
							.optString("State"));
					mZip.setText(personalInfo
							.optString("ZipCode"));

					notificationEmail.setText(personalInfo
							.optString("Email"));

					// The server date carries a time part, but only year, month and day are kept:
					// "03/07/1990 00:00:00" gives 1990, 2, 7. A parse failure leaves the birth
					// fields and their display unchanged.
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"MM/dd/yyyy HH:mm:ss");
					try {
						Date bday = dateFormat
								.parse(personalInfo
										.optString("DateOfBirth"));
						Calendar gc = Calendar.getInstance();
						gc.setTime(bday);
						mBirthYear = gc.get(Calendar.YEAR);
						mBirthMonth = gc.get(Calendar.MONTH);
						mBirthDay = gc.get(Calendar.DAY_OF_MONTH);

						setBirthdateDisplayValue(bday);
					} catch (ParseException e) {
						// Silence.
					}

					// Set proper gender.
					String gender = personalInfo.optString(
							"GenderString", "");
					// Any value other than "female" in any case, including a missing value, checks
					// the male button.
					if (gender.toLowerCase()
							.equals("female")) {
						RadioButton female = (RadioButton) findViewById(R.id.sign_up_4_sex_female);
						female.setChecked(true);
					} else {
						// default this to male...
						RadioButton male = (RadioButton) findViewById(R.id.sign_up_4_sex_male);
						male.setChecked(true);
					}

				}

				// Runs after the prefill so a server country such as Canada disables the state
				// field. It also runs for generic passes.
				updateCountryStateZipFields();

				// Proceed to next layout
				displayLayout(4);
			} else {
				DialogInterface.OnClickListener buttonListener = null;

				// Only in anonymous mode does the alert's button lead somewhere; in other modes a
				// null listener just closes the alert.
				if (PASS_MODE_ANONYMOUS == mPassMode) {
					buttonListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(SignUpActivity.this,
									NonLoggedInLandingActivity.class);
							// CLEAR_TOP finishes the activities above an existing
							// NonLoggedInLandingActivity in the task, this one included.
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);

						}
					};
				}

				AlertUtils.displayAlert(SignUpActivity.this, "Error",
						errorMessage, "OK", buttonListener);
			}
		}

		@Override
		public void requestDidFail(Request request, String data) {
			// Allow continue
			mContinueButton.setEnabled(true);

			displayNetworkException();
		}

		@Override
		public void requestDidStart() {
			mActionBar.addDataRequest();
		}

		@Override
		public void requestDidFinish() {
			mActionBar.removeDataRequest();
		}

	}

	/**
	 * Keeps URLSpan's click handling for the link while recoloring it and removing the underline.
	 */
	private class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(getResources().getColor(R.color.BlueText));
			ds.setUnderlineText(false);
		}
	}

	/**
	 * Swaps each URLSpan for a URLSpanNoUnderline over the same range. Text that is not Spannable
	 * makes the cast throw, and the view is left unchanged.
	 */
	private void styleSpans(TextView textView) {
		if (textView == null)
			return;

		Spannable s;
		// if there are any links already in the textview, repalce them
		try {
			s = (Spannable) textView.getText();
		} catch (Exception e) {
			return;
		}
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			// Flag 0 is passed for the replacement span's flags argument.
			s.setSpan(span, start, end, 0);
		}
		textView.setText(s);
	}

	/**
	 * Phone numbers in the four note views become links. Two ranges of the terms view become
	 * clickable: "terms and conditions" (20 characters) and "privacy policy" (14 characters), each
	 * found by a case-insensitive search.
	 */
	private void linkifyText() {
		TextView signUp0Note = (TextView) findViewById(R.id.sign_up_0_note);
		TextView signUp1aNote = (TextView) findViewById(R.id.sign_up_1a_note);
		TextView signUp2Note = (TextView) findViewById(R.id.sign_up_2_note);
		TextView signUp3Note = (TextView) findViewById(R.id.sign_up_3_note);
		Linkify.addLinks(signUp0Note, Linkify.PHONE_NUMBERS);
		Linkify.addLinks(signUp1aNote, Linkify.PHONE_NUMBERS);
		Linkify.addLinks(signUp2Note, Linkify.PHONE_NUMBERS);
		Linkify.addLinks(signUp3Note, Linkify.PHONE_NUMBERS);

		styleSpans(signUp0Note);
		styleSpans(signUp1aNote);
		styleSpans(signUp2Note);
		styleSpans(signUp3Note);

		TextView termsView = (TextView) findViewById(R.id.sign_up_1_terms);
		String termsText = termsView.getText().toString();
		Spannable termsSpannable = new SpannableString(termsText);

		// get the terms and conditions text
		String tandcText = "terms and conditions";
		int termsStartIndex = termsText.toLowerCase().indexOf(tandcText);
		int termsLength = tandcText.length();
		// When a phrase is missing, no span is added for it and the rest of the text stays plain.
		if (termsStartIndex != -1) {
			CustomClickableSpan termsSpan = new CustomClickableSpan() {

				@Override
				public void onClick(View widget) {
					Intent viewTermsIntent = new Intent(SignUpActivity.this,
							WebPageActivity.class);
					viewTermsIntent.putExtra(
							WebPageActivity.INTENT_KEY_PAGE,
							WebPageActivity.PAGE_TERMS);
					startActivity(viewTermsIntent);
				}
			};
			termsSpannable.setSpan(termsSpan, termsStartIndex, termsStartIndex
					+ termsLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// get the privacy policy
		String privacyText = "privacy policy";
		int privacyStartIndex = termsText.toLowerCase().indexOf(privacyText);
		int privacyLength = privacyText.length();
		if (privacyStartIndex != -1) {
			CustomClickableSpan privacySpan = new CustomClickableSpan() {

				@Override
				public void onClick(View widget) {
					Intent viewPrivacyIntent = new Intent(SignUpActivity.this,
							WebPageActivity.class);
					viewPrivacyIntent.putExtra(
							WebPageActivity.INTENT_KEY_PAGE,
							WebPageActivity.PAGE_PRIVACY);
					startActivity(viewPrivacyIntent);
				}
			};
			termsSpannable.setSpan(privacySpan, privacyStartIndex,
					privacyStartIndex + privacyLength, 0);
		}

		// set the text
		termsView.setText(termsSpannable);
		// Without LinkMovementMethod, taps on the ClickableSpans would not reach their onClick.
		termsView.setMovementMethod(LinkMovementMethod.getInstance());
		termsView.setClickable(true);
	}

	/**
	 * Gives both terms links the same blue, underline-free style. Its empty onClick is overridden
	 * by the anonymous subclasses in linkifyText.
	 */
	private class CustomClickableSpan extends ClickableSpan {

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(getResources().getColor(R.color.BlueText));
			ds.setUnderlineText(false); // this remove the underline

		}

		@Override
		public void onClick(View widget) {

		}

	}

	/**
	 * Step 0: sends the entered pass number to the server and reads back whether the pass is
	 * generic.
	 */
	private class CheckPassStep implements Runnable, RequestListener {

		@Override
		public void run() {
			SignUpController controller = new SignUpController(SignUpActivity.this);
			controller.addListener(this);

			EditText passNum = (EditText) findViewById(R.id.sign_up_0_pass_number);
			// Stored in a field because VerifyAccountStep sends the same number in the next step.
			mPassNumber = passNum.getText().toString();

			controller.doIsGenericPass(mPassNumber,
					"True");
		}

		@Override
		public void requestDidSucceed(Request request, final String data) {
			// Allow continue
			mContinueButton.setEnabled(true);

			JSONObject json;
			try {
				json = new JSONObject(data);
			} catch (JSONException e) {
				return;
			}

			// Check for error message.
			String errorMessage = json.optString("errorMessage", "");
			// Success sets the pass mode and shows whichever of section 1's normal or generic
			// subviews matches it before advancing.
			if (errorMessage.equals("")) {
				// Check if this a generic pass and show the correct layout.
				if (json.optBoolean("isGenericPass", false))
					mPassMode = PASS_MODE_GENERIC;
				else
					mPassMode = PASS_MODE_NORMAL;

				View normal = findViewById(R.id.signup_1_normal);
				View generic = findViewById(R.id.signup_1_generic);

				if (mPassMode == PASS_MODE_GENERIC) {
					normal.setVisibility(View.GONE);
					generic.setVisibility(View.VISIBLE);
				} else {
					generic.setVisibility(View.GONE);
					normal.setVisibility(View.VISIBLE);
				}

				// Proceed to next layout
				displayLayout(1);
			} else {
				// A pass that is already registered gets an alert whose OK button switches to
				// anonymous mode and opens SignInActivity for a result. Any other error gets a
				// plain alert.
				if (json.optBoolean(
						"passAlreadyRegistered", false)) {
					// set the pass mode for sign in and pop an alert that
					// directs the user to sign in
					AlertUtils.displayAlert(SignUpActivity.this, "Please Sign In",
							errorMessage, "OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mPassMode = PASS_MODE_ANONYMOUS;
									Intent signInIntent = new Intent(SignUpActivity.this,
													SignInActivity.class);
									signInIntent
											.putExtra(
													SignInActivity.INTENT_KEY_SIGN_UP_STEP,
													true);
									// The result comes back through onActivityResult, which merges
									// its extras into this intent for onResume to read.
									startActivityForResult(signInIntent, ActivityResults.ACTIVITY_SIGNIN);

								}
							});
				} else {
					AlertUtils.displayAlert(SignUpActivity.this, "Error",
							errorMessage, "OK");
				}
			}
		}

		@Override
		public void requestDidFail(Request request, String data) {
			// Allow continue
			mContinueButton.setEnabled(true);

			displayNetworkException();
		}

		@Override
		public void requestDidStart() {
			mActionBar.addDataRequest();
		}

		@Override
		public void requestDidFinish() {
			mActionBar.removeDataRequest();
		}
	}

	

	/**
	 * Step 1: the terms checkbox is checked first. Generic passes are then verified with the
	 * activation code, and normal passes with last name and zip.
	 */
	private class VerifyAccountStep implements Runnable, RequestListener {

		@Override
		public void run() {
			CheckBox termsCheck = (CheckBox) findViewById(R.id.sign_up_1_terms_check);
			if (!termsCheck.isChecked()) {
				AlertUtils.displayAlert(SignUpActivity.this, "Error",
						"Please accept Terms & Conditions", "OK");

				// Allow continue
				mContinueButton.setEnabled(true);
			} else {
				if (mPassMode == PASS_MODE_GENERIC) {
					SignUpController controller = new SignUpController(
							SignUpActivity.this);
					controller.addListener(this);

					EditText activationNumber = (EditText) findViewById(R.id.sign_up_generic_activation_code);
					String activationNumberText = activationNumber.getText()
							.toString();

					controller.doVerifyGenericAccount(mPassNumber,
							activationNumberText);
				} else {
					SignUpController controller = new SignUpController(
							SignUpActivity.this);
					controller.addListener(this);

					EditText lastName = (EditText) findViewById(R.id.signup_1_normal_last_name);
					EditText zip = (EditText) findViewById(R.id.signup_1_normal_zip);
					// The first missing field wins: with both fields empty, the alert says "Last
					// name is missing".
					String error = null;
					if (TextUtils.isEmpty(lastName.getText().toString())) {
						error = "Last name is missing";
					} else if (TextUtils.isEmpty(zip.getText().toString())) {
						error = "Zip is missing";
					}

					if (error != null) {
						// Allow continue
						mContinueButton.setEnabled(true);

						AlertUtils.displayAlert(SignUpActivity.this, "Error", error,
								"OK");
					} else {
						String lastNameText = lastName.getText().toString();
						String zipText = zip.getText().toString();
						controller.doVerifyNonGenericAccount(mPassNumber,
								lastNameText, zipText);
					}
				}
			}
		}

		@Override
		public void requestDidSucceed(Request request, String data) {
			// Allow continue
			mContinueButton.setEnabled(true);

			JSONObject json;
			try {
				json = new JSONObject(data);
			} catch (JSONException e) {
				return;
			}

			// Check for error message.
			String errorMessage = json.optString("errorMessage", "");
			if (errorMessage.equals("")) {
				// Assuming valid since no error message.
				JSONArray passProfiles = json
						.optJSONArray("passProfiles");
				// Success requires at least one pass profile; only the first profile is shown.
				if (null != passProfiles && passProfiles.length() >= 1) {
					JSONObject passProfile = passProfiles.optJSONObject(0);

					showPassInfo(
							passProfile.optString("Type"),
							passProfile.optString("Number"));
					displayLayout(2);
				} else {
					AlertUtils
							.displayAlert(SignUpActivity.this, "Error",
									"An error occurred while validating your account",
									"OK");
				}
			} else {
				AlertUtils.displayAlert(SignUpActivity.this, "Error",
						errorMessage, "OK");
			}
		}

		@Override
		public void requestDidFail(Request request, String data) {
			// Allow continue
			mContinueButton.setEnabled(true);

			displayNetworkException();
		}

		@Override
		public void requestDidStart() {
			mActionBar.addDataRequest();
		}

		@Override
		public void requestDidFinish() {
			mActionBar.removeDataRequest();
		}
	}

	/**
	 * Makes no request in normal or generic mode and goes straight to section 3. In anonymous mode
	 * it fetches personal info, and GetInfoListener then jumps to section 4.
	 */
	private class ConfirmPassStep implements Runnable {

		@Override
		public void run() {
			if (PASS_MODE_ANONYMOUS == mPassMode) {
				SignUpController controller = new SignUpController(SignUpActivity.this);
				controller.addListener(new GetInfoListener());
				controller.doGetPersonalInfo();
			} else {
				// Allow continue
				mContinueButton.setEnabled(true);

				// Proceed to next layout
				displayLayout(3);
			}
		}
	}

	private class CheckEmailStep implements Runnable, RequestListener {

		/**
		 * Before API level 8 (Froyo), only the presence of "@" and "." is checked. From API level
		 * 8 on, the whole string must match Patterns.EMAIL_ADDRESS.
		 */
		private boolean isEmailValid(String email) {
			boolean result = false;
			if (Build.VERSION_CODES.FROYO > Build.VERSION.SDK_INT) {
				result = email.indexOf("@") > -1 && email.indexOf(".") > -1;
			} else {
				result = Patterns.EMAIL_ADDRESS.matcher(email).matches();
			}
			return result;
		}

		@Override
		public void run() {
			TextView email = (TextView) findViewById(R.id.sign_up_3_email);
			TextView confirmEmail = (TextView) findViewById(R.id.sign_up_3_confirm_email);
			TextView password = (TextView) findViewById(R.id.sign_up_3_password);
			TextView confirmPassword = (TextView) findViewById(R.id.sign_up_3_confirm_password);

			// Checks run in order and only the first failure is reported. For example, mismatched
			// emails are reported before an invalid format, and a 5-character password fails the
			// length check before the match check.
			String error = null;
			String emailString = email.getText().toString();
			if (TextUtils.isEmpty(emailString)) {
				error = "Email is missing";
			} else if (!emailString.equals(confirmEmail.getText().toString())) {
				error = "Email addresses don't match";
			} else if (!isEmailValid(emailString)) {
				error = "Invalid Email";
			} else if (password.getText().length() < 6) {
				error = "Password should be at least 6 characters";
			} else if (!password.getText().toString()
					.equals(confirmPassword.getText().toString())) {
				error = "Passwords do not match";
			}

			if (error != null) {
				// Allow continue
				mContinueButton.setEnabled(true);

				AlertUtils.displayAlert(SignUpActivity.this, "Error", error, "OK");
			} else {
				SignUpController controller = new SignUpController(SignUpActivity.this);
				controller.addListener(this);

				String emailText = email.getText().toString();
				controller.doCheckEmail(emailText);
			}
		}

		@Override
		public void requestDidSucceed(Request request, String data) {
			// Allow continue
			mContinueButton.setEnabled(true);

			JSONObject json;
			try {
				json = new JSONObject(data);
			} catch (JSONException e) {
				return;
			}

			// Check for error message.
			String errorMessage = json.optString("errorMessage", "");
			// An accepted email leads to a personal-info fetch, and GetInfoListener then advances
			// to section 4.
			if (errorMessage.equals("")) {
				SignUpController controller = new SignUpController(SignUpActivity.this);
				controller.addListener(new GetInfoListener());
				controller.doGetPersonalInfo();
			} else {
				AlertUtils.displayAlert(SignUpActivity.this, "Error",
						errorMessage, "OK");
			}
		}

		@Override
		public void requestDidFail(Request request, String data) {
			// Allow continue
			mContinueButton.setEnabled(true);

			displayNetworkException();
		}

		@Override
		public void requestDidStart() {
			mActionBar.addDataRequest();
		}

		@Override
		public void requestDidFinish() {
			mActionBar.removeDataRequest();
		}
	}

	/**
	 * Step 4: gathers the credentials from section 3 and the profile from section 4, validates
	 * them locally, then creates the account.
	 */
	private class CreateAccountStep implements Runnable, RequestListener {

		@Override
		public void run() {
			SignUpController controller = new SignUpController(SignUpActivity.this);
			controller.addListener(this);

			EditText email = (EditText) findViewById(R.id.sign_up_3_email);
			EditText firstName = (EditText) findViewById(R.id.sign_up_4_first_name);
			EditText lastName = (EditText) findViewById(R.id.sign_up_4_last_name);
			EditText state = (EditText) findViewById(R.id.sign_up_4_state);
			EditText country = (EditText) findViewById(R.id.sign_up_4_country);
			EditText zip = (EditText) findViewById(R.id.sign_up_4_zip);
			RadioButton female = (RadioButton) findViewById(R.id.sign_up_4_sex_female);
			RadioButton male = (RadioButton) findViewById(R.id.sign_up_4_sex_male);
			EditText password = (EditText) findViewById(R.id.sign_up_3_password);
			EditText notificationEmail = (EditText) findViewById(R.id.sign_up_4_notification_email);

			String emailText = email.getText().toString();
			mFirstName = firstName.getText().toString();
			String lastNameText = lastName.getText().toString();
			String stateText = state.getText().toString();
			String countryText = country.getText().toString();
			String zipText = zip.getText().toString();
			String notificationEmailText = notificationEmail.getText()
					.toString();

			// These checks stop at the first missing value. The gender check below runs afterwards
			// and replaces any earlier message: with an empty first name and no gender, the alert
			// says "Please select Male or Female".
			String error = null;
			if (TextUtils.isEmpty(mFirstName)) {
				error = "First name is missing";
			} else if (TextUtils.isEmpty(lastNameText)) {
				error = "Last name is missing";
			} else if (TextUtils.isEmpty(countryText)) {
				error = "Country is missing";
			} else if (isStateRequired() && TextUtils.isEmpty(stateText)) {
				error = "State is missing";
			} else if (isZipRequired() && TextUtils.isEmpty(zipText)) {
				error = "Zip is missing";
			} else if (TextUtils.isEmpty(notificationEmailText)) {
				error = "Notification email is missing";
			} else if (-1 == mBirthDay || -1 == mBirthMonth || -1 == mBirthYear) {
				error = "Birthdate is missing";
			}

			SimpleDateFormat displayDateFormat = new SimpleDateFormat(
					"MM/dd/yyyy");
			// Formatted before validation, but sent only when no error was found.
			String birthdateText = displayDateFormat.format(getDateOfBirth());

			String genderText = null;
			if (female.isChecked()) {
				genderText = "female";
			} else if (male.isChecked()) {
				genderText = "male";
			}

			if (genderText == null) {
				error = "Please select Male or Female";
			}

			// The error is either null or a non-empty message, so isEmpty covers both cases.
			if (!TextUtils.isEmpty(error)) {
				// Allow continue
				mContinueButton.setEnabled(true);

				AlertUtils.displayAlert(SignUpActivity.this, "Error", error, "OK");
			} else {
				String passwordText = password.getText().toString();
				controller.doCreateAccount(emailText, mFirstName, lastNameText,
						stateText, countryText, zipText, genderText,
						birthdateText, passwordText, notificationEmailText);
			}
		}

		@Override
		public void requestDidSucceed(Request request, final String data) {
			// Unlike the other steps, a reply that cannot be parsed here re-enables Continue and
			// shows the network error.
			JSONObject json;
			try {
				json = new JSONObject(data);
				Log.d(this.toString(), json.toString());
			} catch (JSONException e) {
				Log.d(this.toString(), "unable to parse json response");
				mContinueButton.setEnabled(true);
				displayNetworkException();
				return;
			}

			// Check for error message.
			String errorMessage = json.optString("errorMessage", "");
			// On success, Continue stays disabled until one of the login callbacks below
			// re-enables it.
			if (errorMessage.equals("")) {

				EditText email = (EditText) findViewById(R.id.sign_up_3_email);
				EditText password = (EditText) findViewById(R.id.sign_up_3_password);

				AuthenticationController authController = new AuthenticationController(
						SignUpActivity.this);
				authController.addListener(new AuthenticationListener() {

					@Override
					public void userDidSignIn(User user, String passType,
							String passNumber) {
						// Allow continue
						mContinueButton.setEnabled(true);

						OmnitureReporting omniture = new OmnitureReporting(
								SignUpActivity.this);
						omniture.trackNewAccount();

						// After a successful login, the session token is blanked before the
						// welcome view is shown.
						AuthenticationController.setSessionToken(
								SignUpActivity.this, "",
								AuthenticationController.SESSION_COOKIE_KEY);
						displayWelcomeLayout();
					}

					@Override
					public void userFailedSignIn() {
						// Allow continue
						mContinueButton.setEnabled(true);

						AlertUtils
								.displayAlert(
										SignUpActivity.this,
										"Error",
										"An error occured while trying to authenticate your new account. Please try again.",
										"OK");
					}

					@Override
					public void dataRequestStarted() {
						mActionBar.addDataRequest();
					}

					@Override
					public void dataRequestFailed() {
					}

					@Override
					public void dataRequestFinished() {
						mActionBar.removeDataRequest();
					}

				});

				// Logs in with the email and password from section 3, the same fields the account
				// was created with.
				authController.logIn(email.getText().toString(), password
						.getText().toString());
			} else {
				// Allow continue
				mContinueButton.setEnabled(true);

				AlertUtils.displayAlert(SignUpActivity.this, "Error",
						errorMessage, "OK");
			}
		}

		@Override
		public void requestDidFail(Request request, String data) {

			// Allow continue
			mContinueButton.setEnabled(true);

			displayNetworkException();
		}

		@Override
		public void requestDidStart() {
			mActionBar.addDataRequest();
		}

		@Override
		public void requestDidFinish() {
			mActionBar.removeDataRequest();
		}
	}

	/**
	 * Disables Continue, hides the keyboard and runs the step for mCurrentIndex; the step
	 * re-enables Continue once it has finished or failed.
	 */
	private View.OnClickListener continueButtonListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Disable the continue button to prevent multiple submit.
			mContinueButton.setEnabled(false);

			// Hide soft keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			// The welcome view hides Continue, so no tap reaches this point once sign-up is
			// complete.
			if (mCurrentIndex < mSectionIDs.length) {
				Runnable runnable = mSectionRunnables[mCurrentIndex];
				if (runnable != null) {
					runnable.run();
				}
			}
		}
	};

}
