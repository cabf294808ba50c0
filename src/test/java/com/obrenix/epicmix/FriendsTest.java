/*
 * Robolectric tests of the friends screen, driven through Phone: each test signs in against the
 * seed backend, taps the menu's friends button and reads what the screen shows. The helpers
 * flatten an adapter's rows into strings by asking the adapter for a fresh view of each row and
 * joining its visible texts, so the assertions compare plain lists. A pager keeps one grid per
 * page, and page() picks one of them by its index among the visible views. The tests cover the
 * A-Z, on-mountain and rank tabs, the call to action shown for no friends, and the no-network
 * prompt shown after the backend is stopped.
 */
package com.obrenix.epicmix;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obrenix.epicmix.activities.MyFriendsActivity;
import com.obrenix.epicmix.activities.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/** The shown view with that id (one per pager page) at that index, on the top screen. */
	@SuppressWarnings("unchecked")
	static <T extends View> T page(Phone phone, int id, int index) {
		// The cast is unchecked, so a wrong type only fails where the caller uses the result. The
		// index counts only visible views in tree order, so a hidden page shifts the pages after
		// it down by one.
		return (T) phone.shownViews(id).get(index);
	}

	/** The texts each row of a list or grid shows, each row's texts joined by "|". */
	static List<String> rows(AdapterView<?> list) {
		List<String> rows = new ArrayList<String>();
		// Each row is built with a null convertView, so the adapter inflates a fresh view instead
		// of reusing one already on screen, and rows need not be laid out or scrolled into view.
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(text(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	/**
	 * Depth-first: a hidden view yields "" and hides its whole subtree, and a TextView gives its
	 * own text without looking further down. For a group holding "A", a hidden "B" and "C", the
	 * result is "A|C".
	 */
	static String text(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = text(((ViewGroup) v).getChildAt(i));
				// Empty texts are skipped, so no leading or doubled bar appears.
				if (!t.isEmpty()) s.append(s.length() > 0 ? "|" : "").append(t);
			}
		return s.toString();
	}

	static Phone tapRow(Phone phone, AdapterView<?> list, int row) {
		// The row index is passed as both the position and the id, and the listener gets a fresh
		// view rather than the one on screen.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// Settling lets Phone start whatever activity the click asked for before the caller checks
		// the top screen.
		return phone.settle();
	}

	@Test
	public void friendsAzOnMountainAndRankOpenProfiles() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.friends_button);
		phone.top(MyFriendsActivity.class);
		AdapterView<?> az = page(phone, R.id.friend_grid, 0);
		assertEquals(Arrays.asList("Morgan L.", "Sam R."), rows(az));
		tapRow(phone, az, 1).top(UserProfileActivity.class);
		assertEquals("Sam R.", phone.text(R.id.user_name));
		phone.back().top(MyFriendsActivity.class);

		// On Mountain: "All" (resort 0) is everyone at some resort; then one resort, then one nobody is at.
		phone.tapText(R.string.friends_on_mountain);
		View picker = page(phone, R.id.mountain_picker, 0);
		// Index 1 is the second visible friend_grid: the on-mountain page comes after the A-Z page
		// in tree order.
		AdapterView<?> onMountain = page(phone, R.id.friend_grid, 1);
		assertEquals("All", Phone.text(picker, R.id.mountain_title));
		assertEquals(Arrays.asList("Morgan L.", "Sam R."), rows(onMountain));
		phone.pickMountain("Silverlark Basin");
		assertEquals(Arrays.asList("Sam R."), rows(onMountain));
		phone.pickMountain("Marten Peak");
		// An empty adapter means the grid has no rows; the message is read from the call-to-action
		// text that sits beside the grid in the same parent.
		assertEquals(0, onMountain.getAdapter().getCount());
		assertEquals("None of your friends are on the mountain at Marten Peak.",
				text(((View) onMountain.getParent()).findViewById(R.id.cta_text)));

		// Rank: by leaderRank, yourself included; your own row opens nothing, a friend's their profile.
		phone.tapText(R.string.friends_rank);
		AdapterView<?> rank = page(phone, R.id.friends_list, 0);
		assertEquals(Arrays.asList("1|Sam R.", "2|Jordan R.", "3|Morgan L."), rows(rank));
		// Tapping your own row must leave MyFriendsActivity on top, so no new screen may have been
		// started.
		tapRow(phone, rank, 1).top(MyFriendsActivity.class);
		tapRow(phone, rank, 2).top(UserProfileActivity.class);
		assertEquals("Morgan L.", phone.text(R.id.user_name));
	}

	@Test
	public void noFriendsShowsItsCallToAction() {
		Phone phone = Phone.launchSignedIn("taylor", "firstchair5").tap(R.id.friends_button);
		assertEquals(View.GONE, phone.view(R.id.normal_layout).getVisibility());
		assertEquals(phone.top().getString(R.string.cta_no_friends), text(page(phone, R.id.cta_text, 0)));
	}

	@Test
	public void backendDownShowsNoNetwork() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1");
		// The backend is stopped after sign-in, so only the friends screen's own request finds it
		// down.
		BackendServer.stop();
		phone.tap(R.id.friends_button);
		assertEquals(View.GONE, phone.view(R.id.normal_layout).getVisibility());
		assertEquals(phone.top().getString(R.string.cta_no_network), text(page(phone, R.id.cta_text, 0)));
	}
}
