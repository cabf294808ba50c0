/*
 * Common parent for the app's screens. It removes the window title and refreshes remote config on
 * create, and it adds Menu and Settings options-menu items. While resumed, it logs the user out on
 * a not-authorized broadcast. On resume it also blocks any screen except the splash with an update
 * prompt when the config marks the app as outdated.
 */
package com.obrenix.epicmix.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.obrenix.epicmix.EpicApplication;
import com.obrenix.epicmix.R;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.Throttle;
import com.obrenix.epicmix.networking.controllers.AuthenticationController;
import com.obrenix.epicmix.networking.controllers.ConfigController;

public class BaseActivity extends FragmentActivity {
	
	private AlertDialog mAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to run before content is set, which subclasses do after this
		// super call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		new ConfigController(this).refreshConfig();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem theMenuMenuItem = menu.add(Menu.NONE, Menu.FLAG_APPEND_TO_GROUP, 1, R.string.menu_item_menu);
		MenuItem theSettingsMenuItem = menu.add(Menu.NONE, Menu.FLAG_APPEND_TO_GROUP, 2, R.string.menu_item_settings);
		
		theMenuMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(BaseActivity.this, MainMenuActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			}
		});

		theSettingsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				
				Intent intent = null;
				// Guests get the call-to-action screen instead of settings, with extras telling it
				// which icon and label to show.
				if (getEpicApplication().isGuest()) {
					intent = new Intent(BaseActivity.this, GuestCTAActivity.class);
					intent.putExtra(GuestCTAActivity.INTENT_KEY_IMAGE_ID, R.drawable.mix_cta_icon_settings);
					intent.putExtra(GuestCTAActivity.INTENT_KEY_LABEL, R.string.settings_button);
				}
				else {
					intent = new Intent(BaseActivity.this, SettingsActivity.class);
				}
				
				
				startActivity(intent);
				return true;
			}
		});
		
		// Settings is disabled on the settings screen itself and on the guest prompt it would
		// otherwise open.
		if (this instanceof SettingsActivity || this instanceof GuestCTAActivity) {
			theSettingsMenuItem.setEnabled(false);
		}
		
		return true;
	}

	protected BroadcastReceiver notAuthorizedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent sourceIntent) {
			
			Log.e(this.toString(), "received not authorized response");
			performLogout();
		}
	};
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Registered here and removed in onPause, so a not-authorized broadcast only logs out from
		// the screen currently in the foreground.
		registerReceiver(notAuthorizedReceiver, new IntentFilter(AuthenticationController.NOT_AUTHORIZED));
		
		if (!(this instanceof SplashActivity) && Config.isOutdated(this)) {
			Throttle.resetAllThrottles(this);
			// Back cannot dismiss this dialog; OK opens the update link in a viewer and finishes
			// this screen.
			mAlertDialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setMessage(Config.getUpdateMessage(this))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mAlertDialog = null;
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Config.getUpdateLink(BaseActivity.this))));
					BaseActivity.this.finish();
				}
			})
			.create();
			
			mAlertDialog.show();
		}
	}
	
	@Override
	public void onPause() {
		
		unregisterReceiver(notAuthorizedReceiver);
		
		// Dismissing here keeps the dialog from outliving its window; since the check runs again
		// in onResume, the prompt reappears when the screen returns.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		
		super.onPause();
	}

	public EpicApplication getEpicApplication() {
		return (EpicApplication) getApplication();
	}

	public void performLogout() {
		getEpicApplication().getAuthenticationController().logOut();

		Intent theIntent = new Intent(this, NonLoggedInLandingActivity.class);
		// CLEAR_TOP removes the screens above an existing landing activity so that it becomes the
		// top.
		theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(theIntent);
	}
}
