/*
 * Prompt shown to guests in place of a screen they cannot use, such as settings. The caller passes
 * an image and a label resource through extras, and the two buttons open sign-up or sign-in. A
 * login from either flow is passed back to the caller.
 */
package com.obrenix.epicmix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrenix.epicmix.R;

public class GuestCTAActivity extends BaseActivity {

	public static final String INTENT_KEY_LABEL = "com.obrenix.epicmix.label";
	public static final String INTENT_KEY_IMAGE_ID = "com.obrenix.epicmix.image.id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.guest_cta);

		ImageView image = (ImageView) findViewById(R.id.cta_image);
		TextView label = (TextView) findViewById(R.id.cta_label);

		Intent i = getIntent();
		// An absent extra gives resource id 0.
		image.setImageResource(i.getIntExtra(INTENT_KEY_IMAGE_ID, 0));
		label.setText(i.getIntExtra(INTENT_KEY_LABEL, 0));
	}

	public void newLoginTapped(View v) {

		Intent i = new Intent(this, SignUpActivity.class);
		startActivityForResult(i, ActivityResults.ACTIVITY_CTA);
	}

	public void logInTapped(View v) {

		Intent i = new Intent(this, SignInActivity.class);
		startActivityForResult(i, ActivityResults.ACTIVITY_CTA);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both buttons use the same request code, so either flow ending in RESULT_LOGGED_IN closes
		// this prompt with that result, while any other result keeps it open.
		if (requestCode == ActivityResults.ACTIVITY_CTA && resultCode == ActivityResults.RESULT_LOGGED_IN) {
			setResult(ActivityResults.RESULT_LOGGED_IN);
			finish();
		}
	}
}
