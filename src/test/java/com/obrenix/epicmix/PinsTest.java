/*
 * Robolectric tests for the pins screens: switching between earned and all pins, narrowing by
 * mountain, the pin detail, guest mode and how a stopped backend is handled. The shown and openPin
 * helpers are reused by ShareTest. The pin grid is a list whose items are rows of three tiles, so
 * shown counts pins through the adapter's getRealCount, and openPin maps a pin position to a row
 * and a column. A hidden grid counts as zero pins, which is how the earned tab with no pins at a
 * mountain is detected.
 */
package com.obrenix.epicmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obrenix.epicmix.activities.MyPinsActivity;
import com.obrenix.epicmix.activities.PinDetailsActivity;
import com.obrenix.epicmix.adapters.PinAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PinsTest {

	@Test
	public void memberSwitchesEarnedAndAllAndNarrowsByMountain() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.pins_button);
		phone.top(MyPinsActivity.class);
		assertEquals(View.VISIBLE, phone.view(R.id.pin_switcher).getVisibility());
		// A member starts on earned pins (six) and switches to all pins (eleven).
		assertEquals(6, shown(phone));
		phone.tap(R.id.all_pins_button);
		assertEquals(11, shown(phone));

		phone.pickMountain(4); // Juniper Bowl: pins there, none earned there
		assertEquals(6, shown(phone));
		phone.tap(R.id.earned_pins_button);
		// With no earned pins at that mountain the grid is hidden, so shown returns 0, and the
		// call to action names the mountain.
		assertEquals(View.GONE, phone.view(R.id.pin_grid).getVisibility());
		assertEquals("You have no pins at Juniper Bowl yet. Go earn some!", phone.text(R.id.cta_text));

		phone.pickMountain(1); // Marten Peak
		// Picking another mountain keeps the earned tab and hides the call to action once pins
		// exist there.
		assertEquals(4, shown(phone));
		assertEquals(View.GONE, phone.view(R.id.cta_text).getVisibility());
	}

	@Test
	public void pinDetailShowsEarnedDateOrWhereAvailable() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.pins_button);
		openPin(phone, 0);
		assertEquals("Powder Hound", phone.text(R.id.pin_title));
		assertEquals("20 POINTS", phone.text(R.id.pin_subtitle));
		// An earned pin shows when it was earned and can be shared.
		assertEquals("Earned on December 13, 2026", phone.text(R.id.pin_earned_available_description));
		assertEquals(View.VISIBLE, phone.view(R.id.share_button).getVisibility());

		phone.back().tap(R.id.all_pins_button);
		openPin(phone, 0);
		assertEquals("Cobalt Climber", phone.text(R.id.pin_title));
		assertEquals("20 POINTS", phone.text(R.id.pin_subtitle));
		assertEquals(true, phone.text(R.id.pin_description).length() > 0);
		// An unearned pin shows where it can be earned instead.
		assertEquals("Available at: Cobalt Ridge", phone.text(R.id.pin_earned_available_description));
	}

	@Test
	public void guestSeesAllPinsOnlyAndNoShareButton() {
		Phone phone = Phone.launchToLanding().tapText(R.string.enter_as_guest).tap(R.id.pins_button);
		// A guest gets no earned/all switcher and only the full list.
		assertEquals(View.GONE, phone.view(R.id.pin_switcher).getVisibility());
		assertEquals(11, shown(phone));
		phone.pickMountain(1);
		assertEquals(6, shown(phone));
		openPin(phone, 0);
		// A pin that can be earned at several mountains lists all of them, comma-separated.
		assertEquals("Available at: Marten Peak, Silverlark Basin, Cobalt Ridge, Juniper Bowl", phone.text(R.id.pin_earned_available_description));
		assertEquals(View.GONE, phone.view(R.id.share_button).getVisibility());
	}

	@Test
	public void backendDownShowsNoNetworkForEarnedPins() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1");
		BackendServer.stop();
		phone.tap(R.id.pins_button);
		// The earned list fails with the no-network call to action, yet the all-pins list still
		// shows all eleven pins with the backend stopped.
		assertEquals(phone.top().getString(R.string.cta_no_network), phone.text(R.id.cta_text));
		phone.tap(R.id.all_pins_button);
		assertEquals(11, shown(phone));

		// A pin pattern that failed to download loads when the pin is opened again.
		openPin(phone, 0);
		// The first open ran with the backend down, so its pattern image was not downloaded.
		phone.back();
		BackendServer.start();
		openPin(phone, 0);
		// After a restart, reopening the same pin replaces the default pin_background with the
		// downloaded pattern, so a failed download is retried.
		assertNotEquals(R.drawable.pin_background, shadowOf(phone.view(R.id.holder).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aPinThatCannotBeLoadedHasNothingToShare() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1");
		// Starts the detail directly with a pin id the seeded data does not hold.
		phone.top().startActivity(new Intent(phone.top(), PinDetailsActivity.class).putExtra(PinDetailsActivity.EXTRA_PIN_ID, 999));
		phone.settle().top(PinDetailsActivity.class);
		// Tapping share on a pin that never loaded leaves the detail on top with no chooser.
		phone.tap(R.id.share_button).top(PinDetailsActivity.class);
	}

	static int shown(Phone phone) {
		ListView list = phone.view(R.id.pin_grid);
		// Adapter items are rows of three, so getRealCount is the pin count; a grid that is not
		// VISIBLE counts as 0.
		return list.getVisibility() == View.VISIBLE ? ((PinAdapter) list.getAdapter()).getRealCount() : 0;
	}

	/** Taps the pin tile at that position of the grid (3 a row). */
	static void openPin(Phone phone, int position) {
		ListView list = phone.view(R.id.pin_grid);
		// Builds the row afresh with a null convertView. Example: position 4 gives row 4 / 3 = 1
		// and tile 4 % 3 = 1, the middle tile of the second row.
		ViewGroup row = (ViewGroup) list.getAdapter().getView(position / 3, null, list);
		phone.click(row.getChildAt(position % 3)).top(PinDetailsActivity.class);
	}
}
