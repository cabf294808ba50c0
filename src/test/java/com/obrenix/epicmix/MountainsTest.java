/*
 * Robolectric tests of the mountains screen's five tabs, switched by a radio group. Each tab's
 * page is found as the parent of a view that only that page has (PAGE). The page's shown texts are
 * flattened depth-first into one string with a bar after each text, so one assertion compares a
 * whole page. The tests switch resorts through the picker dialog, expand terrain groups, and wait
 * for camera images that load on a background thread. They also rotate the screen and stop the
 * backend, then check the no-data, coming-soon and no-network texts that take the place of a
 * page's content.
 */
package com.obrenix.epicmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obrenix.epicmix.activities.MountainsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MountainsTest {

	/**
	 * These are indices both into PAGE and into the switcher's children, so their order must match
	 * the order of the buttons in the radio group.
	 */
	private static final int WEATHER = 0, TERRAIN = 1, LIFTS = 2, CAMERAS = 3, ROADS = 4;
	/** A view of each tab's page, by which its page is found (the pages share their other ids). */
	private static final int[] PAGE = { R.id.normal_layout, R.id.terrain_list, R.id.lift_list,
			R.id.mountain_camera_list, R.id.road_conditions_list };

	private static Phone mountains(Phone phone) {
		phone.tap(R.id.mountains_button).top(MountainsActivity.class);
		return phone;
	}

	/** Taps the tab's button and gives back the text the tab shows. */
	private static String tab(Phone phone, int tab) {
		// The tab-th child of the radio group is taken as that tab's button, and click() settles
		// so the page reloads before it is read.
		phone.click(((RadioGroup) phone.view(R.id.page_switcher)).getChildAt(tab));
		return text(phone, tab);
	}

	/** The text the tab's page shows (the weather page's date left out). */
	private static String text(Phone phone, int tab) {
		// On the weather tab, ^[^|]*\| removes the first text together with its bar, so "D|Weather
		// Forecast|…" becomes "Weather Forecast|…". On the other tabs, ^$ only matches an empty
		// string, so the text is left unchanged.
		return shown(page(phone, tab)).replaceFirst(tab == WEATHER ? "^[^|]*\\|" : "^$", "");
	}

	private static ViewGroup page(Phone phone, int tab) {
		// The page is the marker's direct parent, so each marker view must sit directly inside its
		// page.
		return (ViewGroup) phone.view(PAGE[tab]).getParent();
	}

	/** Picks the resort by name in the mountain picker's dialog. */
	private static void pick(Phone phone, String name) {
		assertEquals(name, phone.pickMountain(name).text(R.id.mountain_title));
	}

	/** The texts shown in the view, "|" between them. */
	private static String shown(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Unlike FriendsTest.text, every visible TextView adds a bar even when its text is empty.
		// That is why a lift with no wait shows as "Back Side Triple||".
		String text = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text += shown(((ViewGroup) view).getChildAt(i));
			}
		}
		return text;
	}

	private static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The list row that shows that text. */
	private static View row(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// The trailing bar stops a name from matching a longer text that merely begins with
			// it. Only direct children are searched, and the first match wins.
			if (shown(list.getChildAt(i)).contains(text + "|")) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + shown(list));
	}

	/** Camera images come on their own thread: waits for the row's picture. */
	private static boolean hasImage(Phone phone, View row) {
		ImageView image = row.findViewById(R.id.camera_image);
		// The loop tries up to 200 rounds of 10 ms on the looper clock, settling after each round,
		// before it gives up and returns false.
		for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
			phone.pass(10);
		}
		return image.getDrawable() != null;
	}

	@Test
	public void weatherTabShowsTodaysForecastAndSnowAsGuest() {
		Phone phone = mountains(Phone.launchToLanding().tapText(R.string.enter_as_guest));
		assertEquals("Marten Peak", phone.text(R.id.mountain_title));
		assertEquals("Weather Forecast|High|26°|Low|12°|Snow showers|Snow Conditions|New Snow|6\"|Last 48 Hours|9\"|"
				+ "Last 7 Days|18\"|Mid-Mountain Base|42\"|", tab(phone, WEATHER));
		assertEquals(R.drawable.snowshowers, icon(page(phone, WEATHER), R.id.forecast_image));
	}

	@Test
	public void terrainTabListsEachTerrainsRuns() {
		Phone phone = mountains(Phone.launchSignedIn("jordan", "powder1"));
		// Groups start collapsed, so only their titles show.
		assertEquals("Back Bowls|Front Side|", tab(phone, TERRAIN));
		ExpandableListView list = phone.view(R.id.terrain_list);
		list.expandGroup(0);
		// Expanding a group changes what the list shows; settling lets the list rebuild its rows
		// before they are searched.
		phone.settle();
		assertTrue(shown(list).startsWith("Back Bowls|"));
		View run = row(list, "Powder Alley");
		assertEquals("Powder Alley|Not groomed|", shown(run));
		assertEquals(R.drawable.mix_trail_black, icon(run, R.id.run_difficulty));
		assertEquals(R.drawable.mix_trail_status_open, icon(run, R.id.run_status));
		run = row(list, "Chute Three");
		assertEquals(R.drawable.mix_trail_doubleblack, icon(run, R.id.run_difficulty));
		assertEquals(R.drawable.mix_trail_status_closed, icon(run, R.id.run_status));
	}

	@Test
	public void liftsTabShowsEachLiftsWaitAndStatus() {
		Phone phone = mountains(Phone.launchSignedIn("jordan", "powder1"));
		String shown = tab(phone, LIFTS);
		// endsWith ignores whatever the page shows above the lift rows. The message is passed
		// first so that a failure prints the whole text.
		assertTrue(shown, shown.endsWith("Summit Express|5 min|Marten Six|2 min|Back Side Triple||"));
		ListView list = phone.view(R.id.lift_list);
		assertEquals(R.drawable.mix_trail_status_open, icon(row(list, "Marten Six"), R.id.lift_status));
		assertEquals(R.drawable.mix_trail_status_closed, icon(row(list, "Back Side Triple"), R.id.lift_status));
	}

	@Test
	public void camerasTabShowsEachCameraWithItsImage() {
		Phone phone = mountains(Phone.launchSignedIn("jordan", "powder1"));
		assertEquals("Summit Cam|Looking east from the top of Summit Express|Base Cam|The base area and Marten Six|",
				tab(phone, CAMERAS));
		ListView list = phone.view(R.id.mountain_camera_list);
		assertTrue(hasImage(phone, row(list, "Summit Cam")));
		assertTrue(hasImage(phone, row(list, "Base Cam")));
		pick(phone, "Lantern Hill");
		// The cameras tab is still the current one after the pick, so its page is read without
		// tapping the tab again.
		assertEquals(phone.top().getString(R.string.mountain_cameras_no_data) + "|", text(phone, CAMERAS));
	}

	@Test
	public void roadsTabShowsTheRoadWithItsImageAndNoDataFor5And7() {
		Phone phone = mountains(Phone.launchSignedIn("jordan", "powder1"));
		assertEquals("Canyon Road|Snow packed, chains advised|", tab(phone, ROADS));
		assertTrue(hasImage(phone, row((ListView) phone.view(R.id.road_conditions_list), "Canyon Road")));
		String noData = phone.top().getString(R.string.mountain_road_cond_no_data) + "|";
		pick(phone, "Cedar Hollow");
		assertEquals(noData, text(phone, ROADS));
		pick(phone, "Lantern Hill");
		assertEquals(noData, text(phone, ROADS));
		pick(phone, "Juniper Bowl");
		assertEquals("Juniper Junction|Wet|", text(phone, ROADS));
	}

	@Test
	public void switchingResortChangesEveryTabAndNoDataShowsTheCta() {
		Phone phone = mountains(Phone.launchToLanding().tapText(R.string.enter_as_guest));
		// Cameras are opened first, so the resort is then picked while that tab is current.
		tab(phone, CAMERAS);
		pick(phone, "Cedar Hollow");
		assertTrue(tab(phone, WEATHER).contains("|34°|Low|20°|Cloudy|Snow Conditions|New Snow|1\"|"));
		assertEquals("Glades|Main|", tab(phone, TERRAIN));
		assertTrue(tab(phone, LIFTS).endsWith("|Hollow Chair|2 min|Glade Double||"));
		assertEquals(phone.top().getString(R.string.mountain_cameras_no_data) + "|", tab(phone, CAMERAS));
		pick(phone, "Timberwolf Creek");
		assertEquals("Night Cam|Night Owl Lift under the lights|", tab(phone, CAMERAS));
		assertEquals("Creek Crossing|Dry|", tab(phone, ROADS));
		assertTrue(tab(phone, LIFTS).endsWith("|Timberwolf Express|5 min|Night Owl Lift|0 min|"));
	}

	@Test
	public void aTurnedPhoneKeepsEveryTabAndLoadsTheCameraImages() {
		Phone phone = mountains(Phone.launchSignedIn("jordan", "powder1"));
		tab(phone, ROADS);
		// The screen is recreated while the roads tab is current; afterwards every tab must still
		// fill, and camera images must still load.
		phone.rotate();
		assertTrue(tab(phone, WEATHER).startsWith("Weather Forecast|High|26°|"));
		assertEquals("Back Bowls|Front Side|", tab(phone, TERRAIN));
		assertTrue(tab(phone, LIFTS).endsWith("Back Side Triple||"));
		assertEquals("Summit Cam|Looking east from the top of Summit Express|Base Cam|The base area and Marten Six|",
				tab(phone, CAMERAS));
		assertTrue(hasImage(phone, row((ListView) phone.view(R.id.mountain_camera_list), "Summit Cam")));
		assertEquals("Canyon Road|Snow packed, chains advised|", tab(phone, ROADS));
	}

	@Test
	public void resort9IsComingSoonOnEveryTab() {
		Phone phone = mountains(Phone.launchSignedIn("jordan", "powder1"));
		pick(phone, "Foxglove Valley");
		assertEquals("Coming Soon|", text(phone, WEATHER));
		assertEquals("Coming Soon|", tab(phone, TERRAIN));
		assertEquals("Coming Soon|", tab(phone, LIFTS));
		assertEquals("Coming Soon|", tab(phone, CAMERAS));
		assertEquals(phone.top().getString(R.string.mountain_road_cond_no_data) + "|", tab(phone, ROADS));
	}

	@Test
	public void backendDownShowsNoNetworkOnEveryTab() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1");
		// The backend is stopped before the screen opens, so its first load fails. Cameras then
		// show their no-data text, not the network one.
		BackendServer.stop();
		mountains(phone);
		String noNetwork = phone.top().getString(R.string.cta_no_network) + "|";
		assertEquals(noNetwork, text(phone, WEATHER));
		assertEquals(noNetwork, tab(phone, TERRAIN));
		assertEquals(noNetwork, tab(phone, LIFTS));
		assertEquals(phone.top().getString(R.string.mountain_cameras_no_data) + "|", tab(phone, CAMERAS));
		assertEquals(noNetwork, tab(phone, ROADS));
	}
}
