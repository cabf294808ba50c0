/*
 * Robolectric end-to-end tests of the dashboard, driven through a Phone helper that signs in
 * against a local BackendServer, taps views and reports the top activity. Each test opens a
 * dashboard page, checks the texts of the views shown there, and follows taps into profile, pin,
 * photo, album and browser screens. The helpers read shown views by id, the resource a map image
 * was created from, and whether the pager accepts a touch, which depends on CustomViewPager's
 * paging flag.
 */
package com.obrenix.epicmix;

import static com.obrenix.epicmix.Phone.shownViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrenix.epicmix.activities.AlbumThumbsActivity;
import com.obrenix.epicmix.activities.DashboardActivity;
import com.obrenix.epicmix.activities.MapsActivity;
import com.obrenix.epicmix.activities.PhotoDetailActivity;
import com.obrenix.epicmix.activities.PinDetailsActivity;
import com.obrenix.epicmix.activities.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** The dashboard (issue 6): activity feed, my pins, my photos, maps and the promo banner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DashboardTest {

	/** Each test is a new install in a new process: the app's process-wide caches start empty. */
	private static Phone dashboard(String user, String password) {
		Phone phone = Phone.launchSignedIn(user, password).tap(R.id.dashboard_button);
		phone.top(DashboardActivity.class);
		return phone;
	}

	/**
	 * Texts come back in the order shownViews yields them, so each list assertion also checks row
	 * order.
	 */
	private static List<String> texts(View root, int id) {
		List<String> texts = new ArrayList<String>();
		for (View view : shownViews(root, id)) {
			texts.add(((TextView) view).getText().toString());
		}
		return texts;
	}

	private static List<String> texts(Phone phone, int id) {
		return texts(phone.top().getWindow().getDecorView(), id);
	}

	private static int mapShown(Phone phone) {
		ImageView map = phone.view(R.id.mountain_face_webimagetouchview);
		// Robolectric's drawable shadow records the resource id a drawable was made from, so tests
		// can compare it against R.drawable ids.
		return shadowOf(map.getDrawable()).getCreatedFromResId();
	}

	private static boolean pagerTakesSwipes(Phone phone) {
		long now = SystemClock.uptimeMillis();
		// Sends a bare ACTION_DOWN at (10, 10) straight to the pager. CustomViewPager returns
		// false without calling the base class when paging is off, so the result reflects the
		// flag.
		return phone.view(R.id.dashboard_pager).onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	private static String str(Phone phone, int id) {
		return phone.top().getString(id);
	}

	private static List<String> list(String... texts) {
		return java.util.Arrays.asList(texts);
	}

	@Test
	public void feedTabsShowTheirRowsUnderTheSeasonStatsAndRowsOpenProfilePinAndPhoto() {
		Phone phone = dashboard("jordan", "powder1");
		assertEquals("Season 2026/27", phone.text(R.id.dashboard_activity_stats_header));
		// This account gets the season heading. A checked-in account gets a day heading over the
		// same six cells, as the next test shows.
		assertEquals(list("94,350", "6", "7", "570", "5", "65"), texts(phone, R.id.stats_value));
		assertEquals(list("You", "You", "You", "You", "You", "You"), texts(phone, R.id.event_subject));
		assertEquals(list("added a photo", "earned a pin", "checked in", "reached level 7", "added a photo", "rode a lift"),
				texts(phone, R.id.event_action));
		assertEquals("12/13/2026 @ Marten Peak", texts(phone, R.id.standard_when).get(0));
		// The filter buttons swap the feed rows in place. The friends filter lists only other
		// members' events, while the family filter mixes theirs with the user's own.
		phone.tap(R.id.dashboard_filter_friends);
		assertEquals(list("Sam R.", "Sam R.", "Sam R.", "Morgan L.", "Morgan L."), texts(phone, R.id.event_subject));
		phone.tap(R.id.dashboard_filter_family);
		assertEquals(list("Sam R.", "Sam R.", "Sam R.", "Riley R.", "You", "You", "Riley R.", "You", "You", "You", "You"),
				texts(phone, R.id.event_subject));

		// Each row part opens its own screen: a subject or avatar opens a profile, a pin icon
		// opens the pin, and a thumbnail opens the photo.
		phone.click(phone.shownViews(R.id.event_subject).get(0)).top(UserProfileActivity.class);
		assertEquals("Sam R.", phone.text(R.id.user_name));
		// Avatars are indexed across the shown rows, so avatar 3 belongs to the fourth family row,
		// whose subject the assertion above fixes.
		phone.back().click(phone.shownViews(R.id.user_avatar).get(3)).top(UserProfileActivity.class);
		assertEquals("Riley R.", phone.text(R.id.user_name));
		phone.back().click(phone.shownViews(R.id.feed_pin_icon).get(0)).top(PinDetailsActivity.class);
		assertEquals("Ridge Runner", phone.text(R.id.pin_title));
		phone.back().click(phone.shownViews(R.id.photo_thumbnail).get(0)).top(PhotoDetailActivity.class);
		assertEquals(list("Silverlark sunrise"), texts(phone, R.id.caption_text));
	}

	@Test
	public void checkedInMemberSeesTheDayStats() {
		Phone phone = dashboard("sam", "bluebird2");
		assertEquals("Monday, December 14, 2026", phone.text(R.id.dashboard_activity_stats_header));
		assertEquals(list("15,200", "1", "8", "80", "1", "10"), texts(phone, R.id.stats_value));
	}

	@Test
	public void emptyFeedsAndPagesShowTheirPrompts() {
		Phone phone = dashboard("taylor", "firstchair5");
		// The prompt is searched under the list's parent, so it must be a sibling of feed_list on
		// the same page.
		View feedPage = (View) phone.view(R.id.feed_list).getParent();
		phone.tap(R.id.dashboard_filter_friends);
		assertEquals(0, phone.shownViews(R.id.event_subject).size());
		// With nothing to show, no event rows appear, and the page shows one prompt whose text
		// depends on the filter.
		assertEquals(list(str(phone, R.string.cta_no_friends_activity)), texts(feedPage, R.id.cta_text));
		phone.tap(R.id.dashboard_filter_family);
		assertEquals(list(str(phone, R.string.cta_no_family_activity)), texts(feedPage, R.id.cta_text));
		phone.tap(R.id.dashboard_tab_photos);
		assertEquals(list(str(phone, R.string.cta_no_photos)), texts((View) phone.view(R.id.photo_list_view).getParent(), R.id.cta_text));
	}

	@Test
	public void backendDownShowsNoNetworkAndNoPromo() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1");
		// The server is stopped after sign-in, so only the dashboard's own requests fail.
		BackendServer.stop();
		phone.tap(R.id.dashboard_button);
		String noNetwork = str(phone, R.string.cta_no_network);
		// the stats header's prompt and the feed's
		assertEquals(list(noNetwork, noNetwork), texts((View) phone.view(R.id.feed_list).getParent(), R.id.cta_text));
		// The promo frame is hidden entirely instead of showing a prompt.
		assertEquals(0, phone.shownViews(R.id.promo_frame).size());
		phone.tap(R.id.dashboard_tab_pins);
		assertEquals(list(noNetwork), texts((View) phone.view(R.id.pin_grid).getParent(), R.id.cta_text));
		// The server is started again, so the stop does not carry past this test.
		BackendServer.start();
	}

	@Test
	public void pinsPageShowsThreeToARowAndOpensPinDetailWithEarnDate() {
		Phone phone = dashboard("jordan", "powder1").tap(R.id.dashboard_tab_pins);
		View grid = phone.view(R.id.pin_grid);
		assertEquals(list("Powder Hound", "Cobalt Climber", "Silver Streak", "Vertical Mile", "Early Riser", "First Tracks"),
				texts(grid, R.id.pin_name));
		List<View> names = shownViews(grid, R.id.pin_name);
		// Two views that share a grandparent sit in the same grid row. Names 0 and 2 share one and
		// names 2 and 3 do not, so a row holds exactly three pins.
		assertEquals(names.get(0).getParent().getParent(), names.get(2).getParent().getParent());
		assertTrue(names.get(2).getParent().getParent() != names.get(3).getParent().getParent());
		// The click goes to the name's parent, the whole pin cell, not to the label.
		phone.click((View) names.get(3).getParent()).top(PinDetailsActivity.class);
		assertEquals("Vertical Mile", phone.text(R.id.pin_title));
		assertEquals("Earned on December 5, 2026", phone.text(R.id.pin_earned_available_description));
	}

	@Test
	public void photosPageOpensRecentAlbumsAndEveryPhoto() {
		Phone phone = dashboard("jordan", "powder1").tap(R.id.dashboard_tab_photos);
		View list = phone.view(R.id.photo_list_view);
		assertEquals(list("December 13, 2026", "December 12, 2026", "December 6, 2026"), texts(list, R.id.photo_album_date_text));
		phone.tap(R.id.recent_album_0).top(AlbumThumbsActivity.class);
		assertEquals("December 13, 2026", phone.text(R.id.album_name));
		phone.click((View) phone.shownViews(R.id.photo_image).get(0).getParent()).top(PhotoDetailActivity.class);
		assertEquals("Fresh powder", texts(phone, R.id.caption_text).get(0));

		// 3 album covers, then the 5 photos: 4 in the first row, 1 in the second
		List<View> photos = shownViews(phone.back().back().view(R.id.photo_list_view), R.id.photo_image);
		assertEquals(8, photos.size());
		// With four photos to a row, list entries 3 to 6 share a row and entry 7 starts the next.
		assertEquals(photos.get(3).getParent().getParent(), photos.get(6).getParent().getParent());
		assertTrue(photos.get(6).getParent().getParent() != photos.get(7).getParent().getParent());
		// Entry 4 is the second photo, so PhotoGridAdapter sends position 1 and all five ids,
		// which the detail pager shows as item 1 of 5.
		ViewPager pager = phone.click((View) photos.get(4).getParent()).top(PhotoDetailActivity.class).findViewById(R.id.photo_pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(5, pager.getAdapter().getCount());
	}

	@Test
	public void dashboardMapSwitchesFacesResortsAndFullScreen() {
		Phone phone = dashboard("jordan", "powder1").tap(R.id.dashboard_tab_maps);
		assertEquals("Marten Peak", phone.text(R.id.mountain_title));
		assertEquals(R.drawable.face_map_1, mapShown(phone));
		assertEquals(R.drawable.face_map_2, mapShown(phone.tap(R.id.face_button_2)));
		assertTrue(pagerTakesSwipes(phone));

		phone.tap(R.id.minimize_button);
		for (int id : new int[] { R.id.action_bar, R.id.paging_control, R.id.mountain_picker, R.id.faces_button_bar, R.id.mountain_promo }) {
			assertEquals(View.GONE, phone.view(id).getVisibility());
		}
		// Full screen hides the chrome and turns paging off, so a drag pans the map instead of
		// switching pages. A second tap restores both.
		assertFalse(pagerTakesSwipes(phone));
		phone.tap(R.id.minimize_button);
		for (int id : new int[] { R.id.action_bar, R.id.paging_control, R.id.mountain_picker, R.id.faces_button_bar, R.id.mountain_promo }) {
			assertEquals(View.VISIBLE, phone.view(id).getVisibility());
		}
		assertTrue(pagerTakesSwipes(phone));

		phone.pickMountain(2);
		assertEquals("Cobalt Ridge", phone.text(R.id.mountain_title));
		assertEquals(R.drawable.face_map_4, mapShown(phone));
	}

	@Test
	public void mapsFromTheMenuSayComingSoonForResortNine() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.maps_button);
		phone.top(MapsActivity.class);
		// Opened from the menu, the maps screen has no promo, unlike the dashboard's maps page.
		assertEquals(0, phone.shownViews(R.id.mountain_promo).size());
		phone.pickMountain(7);
		assertEquals("Foxglove Valley", phone.text(R.id.mountain_title));
		assertEquals(list("Coming Soon"), texts(phone, R.id.comingSoonLabel));
		// A resort with no maps shows the label and removes the map view. Picking a resort with
		// maps brings the view back.
		assertEquals(0, phone.shownViews(R.id.mountain_face_webimagetouchview).size());
		phone.pickMountain(5);
		assertEquals(0, phone.shownViews(R.id.comingSoonLabel).size());
		assertEquals(R.drawable.face_map_7, mapShown(phone));
		phone.tap(R.id.minimize_button);
		assertEquals(View.GONE, phone.view(R.id.action_bar).getVisibility());
		assertEquals(View.GONE, phone.view(R.id.mountain_picker).getVisibility());
	}

	@Test
	public void promoBannerOpensItsLinkInTheBrowser() {
		Phone phone = dashboard("jordan", "powder1");
		View promo = phone.view(R.id.dashboard_activity_promo);
		assertEquals(list("Lesson deals all week at Marten Peak"), texts(promo, R.id.promo_title));
		phone.click(promo);
		// Phone.external holds the intents that leave the app. The promo sends one ACTION_VIEW
		// carrying its link on the local backend.
		Intent browser = phone.external.get(0);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:18642/api/FAQs", browser.getDataString());
	}
}
