package com.obrenix.epicmix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.actionbar.ActionBar;
import com.obrenix.epicmix.data.User;
import com.obrenix.epicmix.networking.controllers.AuthenticationController;
import com.obrenix.epicmix.networking.requests.listeners.AuthenticationListener;
import com.obrenix.epicmix.utils.AlertUtils;
import com.obrenix.epicmix.utils.OmnitureReporting;

/**
 * Displays a screen where the user can log in to the app.
 * <br/>
 * Displays a screen with a text field to allow the user to enter
 * a username and a password.
 * <br/>
 * If failure occurs on the authentication controller an alert is displayed.
 * If successful a result code of 20 is set and the activity finishes.
 *
 */
public class SignInActivity extends BaseActivity implements AuthenticationListener, TextView.OnEditorActionListener {

    /**
     * Intent key set to {@code true} when this sign in is a step
     * of the sign up process.
     * <br/>
     * Key for use with {@code Intent}
     */
	public static final String INTENT_KEY_SIGN_UP_STEP = ".activites.SignInActivity.isSignUpStep";
	
	/**
	 * Action bar 
	 */
	private ActionBar mActionBar;
	/**
	 * Text field that contains the username
	 */
	EditText mUsernameField;
	/**
	 * Text field that contains the password
	 */
	EditText mPasswordField;
	/**
	 * Button that allows the triggering of log in
	 */
	Button mSignInButton;
	
	/**
	 * Request code for activity redirect to {@code SignUpActivity}
	 */
	private static final int REQUEST_SIGN_UP = 1;
	
	/**
	 * Sets the content view to {@code sign_in.xml},
	 * intializes the action bar and the text fields and button.
	 * <br/>
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in);
		
		mActionBar = (ActionBar) getSupportFragmentManager().findFragmentById(R.id.action_bar);
		
		mUsernameField = (EditText) findViewById(R.id.username_text);
		
		mPasswordField = (EditText) findViewById(R.id.password_text);
		
		mSignInButton = (Button) findViewById(R.id.sign_in_button);
		
		getEpicApplication().isDebugMode().booleanValue();
				
		mPasswordField.setOnEditorActionListener(this);
	}
	
	/**
	 * If the resultCode is 20 it is set as this activity's result and finish is called.
	 * Else a result code of 0 is set and finish is called
	 * @param requestCode request code
	 * @param resultCode result code
	 * @param intent data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(ActivityResults.RESULT_LOGGED_IN == resultCode) {
			setResult(resultCode);
			finish();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * This activity does not present an options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Handles the user tapping the cancel button.
	 * <br/>
	 * Sets a result code of 0 and calls finish.
	 * @param v the view which was tapped, will be ignored
	 */
	public void cancelTapped(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Handles when the user taps the sign in button.
	 * <br/>
	 * Created a new {@code AuthenticationController}, sets this as the listener of this instance,
	 * calls the log in passing the username and password from the textfields.
	 * <br/>
	 * Sets the sign in button to disabled.
	 * @param v the view that was tapped, will be ignored.
	 */
	public void signInTapped(View v) {
		// A new controller is created for each tap, and empty fields are sent as empty strings.
		// The button stays disabled until a failure callback enables it again. On success the
		// activity finishes, or SignUpActivity is shown with the button still disabled.
		AuthenticationController authenticationController = new AuthenticationController(this);
		authenticationController.addListener(this);
		
		authenticationController.logIn(mUsernameField.getText().toString(), 
									   mPasswordField.getText().toString());
		mSignInButton.setEnabled(false);
	}

	/**
	 * Implements the {@code AuthenticationListener} interface.
	 * <br/>
	 * If user passed to {@code AuthenticationListener}'s method is an anonymous user
	 * and this is not a step of the sign up process, a new {@code SignUpActivity} is
	 * launched to allow the user to attach a card to this anonymous account.
	 * If it is a step of the sign up process, finish is called.
	 * <br/>
	 * Otherwise the login is reported, a result code of 20 is set and finish is called.
	 * <br/>
	 * The pass number is the card that should be then attached to the anonymous account.
	 * 
	 * @param user the user that has logged in
	 * @param passType the type of account the user has a pass for
	 * @param passNumber the number of the card the user has for this account 
	 */
	@Override
	public void userDidSignIn(User user, String passType, String passNumber) {
		if(user.isAnonymous()) {
			//To determine whether this sign in step of the sign up process
			if(getIntent().getBooleanExtra(INTENT_KEY_SIGN_UP_STEP, false)) {
				// RESULT_CANCELED hands the pass type and number back, so sign up goes on at section 2.
				setResult(RESULT_CANCELED, new Intent().putExtra(SignUpActivity.INTENT_KEY_TYPE, passType)
						.putExtra(SignUpActivity.INTENT_KEY_NUMBER, passNumber));
				finish();
			} else {
				Intent i = new Intent(this, SignUpActivity.class);
				i.putExtra(SignUpActivity.INTENT_KEY_MODE, SignUpActivity.PASS_MODE_ANONYMOUS);
				
				// The pass type and number from the sign in response are handed on so that card
				// can be attached to the anonymous account.
				i.putExtra(SignUpActivity.INTENT_KEY_TYPE, passType);
				i.putExtra(SignUpActivity.INTENT_KEY_NUMBER, passNumber);
				
				// Reuses a SignUpActivity already in the task instead of stacking a second one.
				// Its result comes back through onActivityResult, which then ends this screen as
				// well.
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(i, REQUEST_SIGN_UP);
			}
		} else {
			//not anonymous so directly signing in

			//report login
			OmnitureReporting omniture = new OmnitureReporting(this);
			omniture.trackLogin();

			// RESULT_LOGGED_IN is the success code callers check. onActivityResult passes the same
			// value through from sign up.
			setResult(ActivityResults.RESULT_LOGGED_IN);
			finish();
		}
	}

	/**
	 * Implements the {@code AuthenticationListener} interface.
	 * <br/>
	 * Enables the sign in button and presents an alert for failure.
	 */
	@Override
	public void userFailedSignIn() {
		mSignInButton.setEnabled(true);
		
		AlertUtils.displayAlert(this, "Login Failed", "Username/Password is invalid. Please try again or call customer service at 800-555-0100", "OK");
	}

	/**
	 * Implements the {@code DataRequestListener} interface.
	 * <br/>
	 * On calling adds an activity indicator to the action bar.
	 */
	@Override
	public void dataRequestStarted() {
		mActionBar.addDataRequest();		
	}

	/**
	 * Implements the {@code DataRequestListener} interface.
	 * <br/>
	 * On calling enables the sign in button and presents a dialog
	 * stating there is no network connectivity.
	 */
	@Override
	public void dataRequestFailed() {
		mSignInButton.setEnabled(true);
		
		AlertUtils.displayAlert(this, 
								"Error", 
								getResources().getString(R.string.cta_no_network), "OK");
	}

	/**
	 * Implements the {@code DataRequestListener} interface.
	 * <br/>
	 * On calling removes the activity indicator from the action bar.
	 */
	@Override
	public void dataRequestFinished() {
		mActionBar.removeDataRequest();
	}

	/**
	 * Implements the {@code OnEditorActionListener}
	 * <br/>
	 * Hides the soft keyboard 
	 */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Returning true consumes the editor action. The keyboard's action key therefore only
		// hides the keyboard and never starts a sign in.
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		return true;
	}
}
