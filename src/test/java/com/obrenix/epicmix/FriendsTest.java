package com.obrenix.epicmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrenix.epicmix.activities.MyFriendsActivity;
import com.obrenix.epicmix.activities.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/** Lets the last screen's pending frame run now, not against the next test's app. */
	/** The shown views with that id (0: any) on the top screen, in layout order (one per pager page). */
	static List<View> all(View root, int id, List<View> found) {
		if (root.getVisibility() != View.VISIBLE) return found;
		if (id == 0 || root.getId() == id) found.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), id, found);
		return found;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T page(Phone phone, int id, int index) {
		return (T) all(phone.top().getWindow().getDecorView(), id, new ArrayList<View>()).get(index);
	}

	/** The texts each row of a list or grid shows, each row's texts joined by "|". */
	static List<String> rows(AdapterView<?> list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(text(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	static String text(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = text(((ViewGroup) v).getChildAt(i));
				if (!t.isEmpty()) s.append(s.length() > 0 ? "|" : "").append(t);
			}
		return s.toString();
	}

	static Phone tapRow(Phone phone, AdapterView<?> list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return phone.settle();
	}

	/** Taps a tab (radio button) by its label; Phone.tapText wants a click listener, which tabs lack. */
	static Phone tab(Phone phone, int label) {
		String want = phone.top().getString(label);
		for (View v : all(phone.top().getWindow().getDecorView(), 0, new ArrayList<View>()))
			if (v instanceof TextView && want.contentEquals(((TextView) v).getText())) {
				v.performClick();
				return phone.settle();
			}
		throw new AssertionError("no tab " + want);
	}

	/** Opens a mountain picker and picks that mountain by name. */
	static Phone pickMountain(Phone phone, View picker, String name) {
		picker.findViewById(R.id.mountain_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView list = dialog.getListView();
		int row = rows(list).indexOf(name);
		assertTrue(name, row >= 0);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return phone.settle();
	}

	@Test
	public void friendsAzOnMountainAndRankOpenProfiles() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.friends_button);
		phone.top(MyFriendsActivity.class);
		AdapterView<?> az = page(phone, R.id.friend_grid, 0);
		assertEquals(Arrays.asList("Morgan L.", "Sam R."), rows(az));
		tapRow(phone, az, 1).top(UserProfileActivity.class);
		assertEquals("Sam R.", ((TextView) phone.view(R.id.user_name)).getText().toString());
		phone.back().top(MyFriendsActivity.class);

		// On Mountain: "All" (resort 0) is everyone at some resort; then one resort, then one nobody is at.
		tab(phone, R.string.friends_on_mountain);
		View picker = page(phone, R.id.mountain_picker, 0);
		AdapterView<?> onMountain = page(phone, R.id.friend_grid, 1);
		assertEquals("All", ((TextView) picker.findViewById(R.id.mountain_title)).getText().toString());
		assertEquals(Arrays.asList("Morgan L.", "Sam R."), rows(onMountain));
		pickMountain(phone, picker, "Silverlark Basin");
		assertEquals(Arrays.asList("Sam R."), rows(onMountain));
		pickMountain(phone, picker, "Marten Peak");
		assertEquals(0, onMountain.getAdapter().getCount());
		assertEquals("None of your friends are on the mountain at Marten Peak.",
				text(((View) onMountain.getParent()).findViewById(R.id.cta_text)));

		// Rank: by leaderRank, yourself included; your own row opens nothing, a friend's their profile.
		tab(phone, R.string.friends_rank);
		AdapterView<?> rank = page(phone, R.id.friends_list, 0);
		assertEquals(Arrays.asList("1|Sam R.", "2|Jordan R.", "3|Morgan L."), rows(rank));
		tapRow(phone, rank, 1).top(MyFriendsActivity.class);
		tapRow(phone, rank, 2).top(UserProfileActivity.class);
		assertEquals("Morgan L.", ((TextView) phone.view(R.id.user_name)).getText().toString());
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
		BackendServer.stop();
		phone.tap(R.id.friends_button);
		assertEquals(View.GONE, phone.view(R.id.normal_layout).getVisibility());
		assertEquals(phone.top().getString(R.string.cta_no_network), text(page(phone, R.id.cta_text, 0)));
	}
}
