/*
 * Robolectric tests of main-menu navigation. Each of the ten menu buttons must open its own
 * activity, and Back must return to the menu. The options helpers build a RoboMenu for the top
 * activity by calling its onCreateOptionsMenu directly, and they look items up by their shown
 * title. Every item click is followed by settle(), so Phone starts the screen the click asked for.
 * A guest's settings option leads to the sign-up prompt, and the app logo leads back to the menu
 * from another screen.
 */
package com.obrenix.epicmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.obrenix.epicmix.activities.DashboardActivity;
import com.obrenix.epicmix.activities.GuestCTAActivity;
import com.obrenix.epicmix.activities.MainMenuActivity;
import com.obrenix.epicmix.activities.MapsActivity;
import com.obrenix.epicmix.activities.MountainsActivity;
import com.obrenix.epicmix.activities.MyFriendsActivity;
import com.obrenix.epicmix.activities.MyGroupsActivity;
import com.obrenix.epicmix.activities.MyPhotosActivity;
import com.obrenix.epicmix.activities.MyPinsActivity;
import com.obrenix.epicmix.activities.SettingsActivity;
import com.obrenix.epicmix.activities.StatsActivity;
import com.obrenix.epicmix.activities.WebPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/** The top screen's options menu, as the menu key shows it. */
	private static RoboMenu options(Phone phone) {
		// A new menu is built on every call, so an item always comes from whatever screen is on
		// top at that moment.
		RoboMenu menu = new RoboMenu(phone.top());
		phone.top().onCreateOptionsMenu(menu);
		return menu;
	}

	private static RoboMenuItem option(Phone phone, int titleId) {
		return options(phone).findMenuItem(phone.top().getString(titleId));
	}

	@Test
	public void everyMenuButtonOpensItsScreen() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1");
		Object[][] buttons = { { R.id.dashboard_button, DashboardActivity.class }, { R.id.stats_button, StatsActivity.class },
				{ R.id.pins_button, MyPinsActivity.class }, { R.id.photos_button, MyPhotosActivity.class },
				{ R.id.friends_button, MyFriendsActivity.class }, { R.id.family_button, MyGroupsActivity.class },
				{ R.id.maps_button, MapsActivity.class }, { R.id.mountains_button, MountainsActivity.class },
				{ R.id.settings_button, SettingsActivity.class }, { R.id.faqs_button, WebPageActivity.class } };
		for (Object[] b : buttons) {
			// The Object[] cell loses its type, so asSubclass checks at runtime that it is an
			// Activity class before top() compares it.
			phone.tap((Integer) b[0]).top(((Class<?>) b[1]).asSubclass(Activity.class));
			phone.back().top(MainMenuActivity.class);
		}
	}

	@Test
	public void menuAndSettingsOptionsAndTheLogoLeadHomeAndToSettings() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1");
		// The main menu itself offers no options at all.
		assertEquals(0, options(phone).size());
		phone.tap(R.id.pins_button);
		option(phone, R.string.menu_item_settings).click();
		phone.settle().top(SettingsActivity.class);
		// On Settings the settings option still exists but is disabled, so it cannot open Settings
		// again.
		assertFalse(option(phone, R.string.menu_item_settings).isEnabled());
		option(phone, R.string.menu_item_menu).click();
		phone.settle().top(MainMenuActivity.class);

		// The logo is tested from a different screen (maps), with no options menu involved.
		phone.tap(R.id.maps_button).tap(R.id.app_logo).top(MainMenuActivity.class);
	}

	@Test
	public void guestSettingsOptionOpensThePrompt() {
		Phone phone = Phone.launchToLanding().tapText(R.string.enter_as_guest).tap(R.id.mountains_button);
		option(phone, R.string.menu_item_settings).click();
		phone.settle().top(GuestCTAActivity.class);
		phone.back().tap(R.id.app_logo).top(MainMenuActivity.class);
	}
}
