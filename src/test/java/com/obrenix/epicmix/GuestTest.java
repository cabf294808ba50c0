/*
 * Robolectric tests of what a guest sees. Entering as a guest from the landing screen reaches the
 * main menu, where four screens open just as they do for a member and six others open
 * GuestCTAActivity instead. The prompts table drives a single loop. Each row holds a button id,
 * the guest icon that button must show, the image the prompt must show and the string its label
 * must show. The second test follows the prompt's sign-up and log-in links, and checks that
 * signing in from there swaps the guest icon for the member one.
 */
package com.obrenix.epicmix;

import static com.obrenix.epicmix.SignInTest.topIcon;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.obrenix.epicmix.activities.GuestCTAActivity;
import com.obrenix.epicmix.activities.MainMenuActivity;
import com.obrenix.epicmix.activities.MapsActivity;
import com.obrenix.epicmix.activities.MountainsActivity;
import com.obrenix.epicmix.activities.MyPinsActivity;
import com.obrenix.epicmix.activities.SignInActivity;
import com.obrenix.epicmix.activities.SignUpActivity;
import com.obrenix.epicmix.activities.WebPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuestTest {

	@Test
	public void guestOpensOpenScreensAndGetsThePromptForMemberOnes() {
		Phone phone = Phone.launchToLanding().tapText(R.string.enter_as_guest);
		phone.top(MainMenuActivity.class);

		phone.tap(R.id.pins_button).top(MyPinsActivity.class);
		phone.back().tap(R.id.maps_button).top(MapsActivity.class);
		phone.back().tap(R.id.mountains_button).top(MountainsActivity.class);
		phone.back().tap(R.id.faqs_button).top(WebPageActivity.class);
		phone.back();

		int[][] prompts = {
				{ R.id.dashboard_button, R.drawable.menu_icon_dashboard_guest, R.drawable.mix_cta_icon_dashboard, R.string.dashboard_button },
				{ R.id.stats_button, R.drawable.menu_icon_stats_guest, R.drawable.mix_cta_icon_stats, R.string.stats_button },
				{ R.id.photos_button, R.drawable.menu_icon_photos_guest, R.drawable.mix_cta_icon_photos, R.string.photos_button },
				{ R.id.friends_button, R.drawable.menu_icon_friends_guest, R.drawable.mix_cta_icon_friends, R.string.friends_button },
				{ R.id.family_button, R.drawable.menu_icon_family_guest, R.drawable.mix_cta_icon_family, R.string.family_button },
				{ R.id.settings_button, R.drawable.menu_icon_settings_guest, R.drawable.mix_cta_icon_settings, R.string.settings_button } };
		for (int[] p : prompts) {
			// The icon is checked while the menu is still on top, before the tap replaces it.
			assertEquals(p[1], topIcon(phone, p[0]));
			phone.tap(p[0]).top(GuestCTAActivity.class);
			// getCreatedFromResId gives the resource id the drawable was loaded from, so the check
			// compares ids, not pixels.
			assertEquals(p[2], shadowOf(((ImageView) phone.view(R.id.cta_image)).getDrawable()).getCreatedFromResId());
			assertEquals(phone.top().getString(p[3]), phone.text(R.id.cta_label));
			// Back must return to the menu every time, so each row of the table starts from the
			// same screen.
			phone.back().top(MainMenuActivity.class);
		}
	}

	@Test
	public void promptLeadsToSignUpAndSignInAndSigningInThereGivesTheMemberMenu() {
		Phone phone = Phone.launchToLanding().tapText(R.string.enter_as_guest).tap(R.id.friends_button);
		phone.tapText(R.string.get_new_login).top(SignUpActivity.class);
		// Back from sign-up returns to the prompt rather than the menu, which shows the prompt
		// stayed on the stack underneath.
		phone.back().top(GuestCTAActivity.class);
		phone.tapText(R.string.log_in_now).top(SignInActivity.class);

		// Signing in from the prompt's sign-in screen must land on MainMenuActivity, not back on
		// the prompt.
		phone.signIn("jordan", "powder1").top(MainMenuActivity.class);
		assertEquals(R.drawable.menu_icon_friends, topIcon(phone, R.id.friends_button));
	}
}
