/*
 * Robolectric tests of the stats screen for signed-in members: the level header, the Day, Season
 * and Lifetime pages of a pager, and bar graphs whose bars pick a day or season. They also cover
 * pin and photo tiles that open detail screens, and calls to action for empty stats or no network.
 * The helpers at the bottom act as a finger would. click waits and draws the screen so the pager
 * finishes its scroll, tapBar sends a down and up touch to a bar's centre, and tiles scrolls a
 * page's list past its header. Pages are found by the pager's fragment tags and read as shown
 * text.
 */
package com.obrenix.epicmix;

import static com.obrenix.epicmix.Phone.shownViews;
import static com.obrenix.epicmix.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenix.epicmix.activities.PhotoDetailActivity;
import com.obrenix.epicmix.activities.PinDetailsActivity;
import com.obrenix.epicmix.activities.StatsActivity;
import com.obrenix.epicmix.data.Photo;
import com.obrenix.epicmix.data.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	@Test
	public void dayTabShowsTheLevelAndTheTappedDayWithItsPinsAndPhotos() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.stats_button);
		phone.top(StatsActivity.class);
		assertEquals("Level 7", phone.text(R.id.level_label));
		assertEquals("650 points to next level", phone.text(R.id.points_label));
		// The bar paints 2350 of this level's 3000 points, which is 650 short of the next level,
		// so filled comes to about 0.78.
		assertEquals(2350 / 3000.0, filled(phone), 0.01);
		View day = page(phone, 0);
		ViewGroup graph = day.findViewById(R.id.stats_graph);
		// Each graph label shows two texts, a day number then a month, so labels are read in
		// pairs, newest first.
		assertEquals(Arrays.asList("13", "Dec", "12", "Dec", "6", "Dec", "5", "Dec", "28", "Nov"), texts(graph));
		assertEquals(Arrays.asList("24,100", "1", "1", "17", "160"), numbers(day, R.id.stats_vert, R.id.stats_pins, R.id.stats_photos, R.id.stats_lifts, R.id.stats_points));

		tapBar(phone, day, "6");
		assertEquals(Arrays.asList("16,300", "1", "1", "11", "90"), numbers(day, R.id.stats_vert, R.id.stats_pins, R.id.stats_photos, R.id.stats_lifts, R.id.stats_points));
		// Selecting a day also swaps the resort logo for the one that day was skied at.
		assertEquals(R.drawable.mix_resort_logo_stats_2, logo(day.findViewById(R.id.stats_mountain)));
		List<View> pins = tiles(phone, day, R.id.pin_name);
		assertEquals(Arrays.asList("Silver Streak"), textsOf(pins));
		click(phone, (View) pins.get(0).getParent());
		assertEquals("Silver Streak", text(phone.top(PinDetailsActivity.class).getWindow().getDecorView(), R.id.pin_title));
		phone.back();

		tapBar(phone, day, "6");
		click(phone, day.findViewById(R.id.stats_list_photos));
		List<View> photos = tiles(phone, day, R.id.photo_image);
		assertEquals(1, photos.size());
		click(phone, (View) photos.get(0).getParent());
		assertEquals("Lunch at the summit lodge", text(phone.top(PhotoDetailActivity.class).getWindow().getDecorView(), R.id.caption_text));
		phone.back();

		// Previous drops the newest day from the graph's window, and next brings it back as the
		// first label.
		click(phone, day.findViewById(R.id.prev_button));
		assertEquals(Arrays.asList("12", "Dec", "6", "Dec", "5", "Dec", "28", "Nov"), texts(graph));
		click(phone, day.findViewById(R.id.next_button));
		assertEquals("13", texts(graph).get(0));
	}

	@Test
	public void aDaysPhotosLeaveOtherSkiersPhotosOfThatDay() {
		// The family feed stores Riley's photo of 13 Dec at Marten Peak, the day jordan's stats open on.
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.dashboard_button).tap(R.id.dashboard_filter_family);
		phone.back().tap(R.id.stats_button);
		click(phone, page(phone, 0).findViewById(R.id.stats_list_photos));
		// Only the member's own photo of that day is tiled, although another skier's photo of the
		// same day, id 5008, is in the local store.
		assertEquals(1, tiles(phone, page(phone, 0), R.id.photo_image).size());
		assertEquals("My first black run", Photo.getById(phone.top(), 5008).getCaption());
	}

	@Test
	public void seasonTabShowsTheTappedSeasonWithItsMostVisitedResort() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.stats_button);
		View season = tab(phone, 1);
		int[] ids = { R.id.stats_vert, R.id.stats_pins, R.id.stats_photos, R.id.stats_lifts, R.id.stats_points, R.id.stats_checkins, R.id.stats_days };
		// Season labels are newest first, and the page opens on the newest season.
		assertEquals(Arrays.asList("2026/27", "2025/26", "2024/25"), texts(season.findViewById(R.id.stats_graph)));
		assertEquals(Arrays.asList("94,350", "6", "5", "65", "570", "5", "5"), numbers(season, ids));
		assertEquals(R.drawable.mix_resort_logo_stats_1, logo(season.findViewById(R.id.stats_mountain)));

		tapBar(phone, season, "2025/26");
		assertEquals(Arrays.asList("318,500", "9", "15", "215", "1,130", "22", "20"), numbers(season, ids));
		assertEquals(R.drawable.mix_resort_logo_stats_2, logo(season.findViewById(R.id.stats_mountain)));
	}

	@Test
	public void lifetimeTabShowsEightRows() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.stats_button);
		ListView list = tab(phone, 2).findViewById(R.id.stats_list);
		Map<String, String> rows = new LinkedHashMap<String, String>();
		int mostVisitedLogo = 0;
		// A ListView has children only for rows on screen, so the list is read at the top and
		// again scrolled to row 7. The LinkedHashMap keeps first-seen order and drops rows read
		// twice. The Most Visited row has an empty value and shows its resort as a logo.
		for (int position : new int[] { 0, 7 }) {
			list.setSelection(position);
			phone.pass(100);
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				rows.put(text(row, R.id.stats_label), text(row, R.id.stats_value));
				if (((ImageView) row.findViewById(R.id.mountain_icon)).getDrawable() != null) mostVisitedLogo = logo(row.findViewById(R.id.mountain_icon));
			}
		}
		assertEquals("{Vertical Feet=663,850, Points=2,520, Pins=21, Lifts=450, Photos=32, Days=41, Mountains=6, Most Visited=}", rows.toString());
		assertEquals(R.drawable.mix_resort_logo_stats_1, mostVisitedLogo);
	}

	@Test
	public void aMemberWithNoStatsIsAskedToSkiOnEachTab() {
		Phone phone = Phone.launchSignedIn("alex", "newsnow6").tap(R.id.stats_button);
		assertEquals("Level 1", phone.text(R.id.level_label));
		// A member with no stats starts at level 1. The Day page shows the season-stats call to
		// action, while Season and Lifetime show the general one.
		assertEquals(Arrays.asList(R.string.cta_no_season_stats, R.string.cta_no_stats, R.string.cta_no_stats), ctas(phone));
	}

	@Test
	public void theBackendDownShowsNoNetworkOnEachTab() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1");
		// The server stops after sign-in but before stats open, so every page's load fails.
		BackendServer.stop();
		phone.tap(R.id.stats_button);
		assertEquals(Arrays.asList(R.string.cta_no_network, R.string.cta_no_network, R.string.cta_no_network), ctas(phone));
		BackendServer.start();
	}

	@Test
	public void noPointsAvailableStillGivesAProgressBarWithinItsBounds() throws Exception {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.stats_button).back();
		// The signed-in member's stored pointsAvailable is set to 0. When stats open again, the
		// bar must paint its full width, 1.0, and no further.
		User.createOrUpdate(phone.top(), new JSONObject().put("userID", "10001").put("pointsAvailable", 0));
		phone.tap(R.id.stats_button).top(StatsActivity.class);
		assertEquals(1.0, filled(phone), 0.01);
	}

	// ---------------------------------------------------------------- what the user sees and does

	private static List<String> numbers(View root, int... ids) {
		List<String> l = new ArrayList<String>();
		// Each id's text is read from the same root, one entry per id, in the order given.
		for (int id : ids) l.add(text(root, id));
		return l;
	}

	private static int logo(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** The shown texts of these views and their children, in order. */
	private static List<String> textsOf(List<View> views) {
		List<String> l = new ArrayList<String>();
		for (View v : views) l.addAll(texts(v));
		return l;
	}

	private static List<String> texts(View view) {
		List<String> l = new ArrayList<String>();
		// A hidden TextView adds nothing, but a hidden group's children are still visited.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView) l.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) l.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return l;
	}

	/** The view of a stats page (0 Day, 1 Season, 2 Lifetime), under the name the pager adapter gives it. */
	private static View page(Phone phone, int index) {
		// This tag is FragmentPagerAdapter's "android:switcher:" + pager id + ":" + position. The
		// pager must already have made that page, or findFragmentByTag returns null.
		return ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.stats_pager + ":" + index).getView();
	}

	/** Taps the Day / Season / Lifetime switch. */
	private static View tab(Phone phone, int index) {
		// The switcher's children are in the same order as the pager's pages.
		click(phone, ((ViewGroup) phone.view(R.id.page_switcher)).getChildAt(index));
		return page(phone, index);
	}

	/** The call to action shown on each of the three pages (0 when the page shows its stats). */
	private static List<Integer> ctas(Phone phone) {
		List<Integer> l = new ArrayList<Integer>();
		for (int index = 0; index < 3; index++) {
			TextView cta = tab(phone, index).findViewById(R.id.cta_text);
			int shown = 0;
			for (int id : new int[] { R.string.cta_no_season_stats, R.string.cta_no_stats, R.string.cta_no_network })
				if (cta.getVisibility() == View.VISIBLE && cta.getText().toString().equals(phone.top().getString(id))) shown = id;
			l.add(shown);
		}
		return l;
	}

	/** Scrolls the page's list below its header and returns the shown views with that id. */
	private static List<View> tiles(Phone phone, View page, int id) {
		ListView list = page.findViewById(R.id.pin_grid);
		// Selecting the first position after the header rows brings the tiles on screen. The 100
		// ms let the list lay them out before shownViews reads them.
		list.setSelection(list.getHeaderViewsCount());
		phone.pass(100);
		return shownViews(list, id);
	}

	/** Taps a view, then lets the screen draw: the pager finishes scrolling to a page while it draws. */
	private static void click(Phone phone, View view) {
		View screen = phone.click(view).pass(1000).top().getWindow().getDecorView();
		// The canvas is sized to the decor view. settle afterwards runs any work the two draws
		// posted.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		screen.draw(canvas);
		screen.draw(canvas);
		phone.settle();
	}

	/** Scrolls the page back to its graph and touches the bar above the label whose first line is that text, as a finger does. */
	private static void tapBar(Phone phone, View page, String label) {
		((ListView) page.findViewById(R.id.pin_grid)).setSelection(0);
		phone.pass(100);
		ViewGroup graph = page.findViewById(R.id.stats_graph);
		// The graph's children alternate bar and label, so a label at odd index i sits under the
		// bar at i - 1. Its first text is the day or season name.
		for (int i = 1; i < graph.getChildCount(); i += 2) {
			if (texts(graph.getChildAt(i)).get(0).equals(label)) {
				View bar = graph.getChildAt(i - 1);
				int[] at = new int[2];
				bar.getLocationInWindow(at);
				// The centre is taken in window coordinates. A down and an up at the same point 50
				// ms apart make a tap rather than a drag, and the 500 ms let the page refresh.
				float x = at[0] + bar.getWidth() / 2f, y = at[1] + bar.getHeight() / 2f;
				long t = SystemClock.uptimeMillis();
				phone.top().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				phone.top().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
				phone.pass(500);
				return;
			}
		}
		// If no label matches, the test fails and lists the labels it did find.
		throw new AssertionError("no bar labelled " + label + " in " + texts(graph));
	}

	/** The part of the level bar's width that it paints. */
	private static double filled(Phone phone) {
		View bar = phone.view(R.id.progress_bar);
		Canvas canvas = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888));
		bar.draw(canvas);
		// The last rectangle drawn ends where the painted part ends. For example, a 300-pixel bar
		// painted to 235 gives about 0.78.
		return shadowOf(canvas).getLastDrawnRect().right / bar.getWidth();
	}
}
