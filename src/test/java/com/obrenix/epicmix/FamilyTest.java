/*
 * Robolectric tests of the family screen, reusing FriendsTest's helpers to read the pager's pages
 * and compare each row as its texts joined by "|". The main test walks the Activity, Pins and
 * Members pages and follows a tap on each into its detail screen. The other tests cover a phone
 * turned before the pins page opens and an account with no group.
 */
package com.obrenix.epicmix;

import static com.obrenix.epicmix.FriendsTest.page;
import static com.obrenix.epicmix.FriendsTest.rows;
import static com.obrenix.epicmix.FriendsTest.tapRow;
import static com.obrenix.epicmix.FriendsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.obrenix.epicmix.activities.MyGroupsActivity;
import com.obrenix.epicmix.activities.PinDetailsActivity;
import com.obrenix.epicmix.activities.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FamilyTest {

	@Test
	public void familyShowsLastActivityStatsFeedPinsAndMembers() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.family_button);
		phone.top(MyGroupsActivity.class);
		assertEquals("Last activity:|12/14/2026", text(phone.view(R.id.last_activity_label)) + "|" + text(phone.view(R.id.last_activity)));

		// Activity: the group's season stats head the family feed, newest first.
		List<String> feed = rows(page(phone, R.id.feed_list, 0));
		assertEquals("Season 2026/27|137,450|Vertical Feet|10|Pins|8|Photos|3|Members", feed.get(0));
		assertEquals("Sam R.|added a photo|12/14/2026 @ Silverlark Basin", feed.get(1));
		assertEquals("You|rode a lift|Cobalt Express|12/12/2026 @ Cobalt Ridge", feed.get(feed.size() - 1));
		// One stats header row plus eleven events, the same eleven that the dashboard's family
		// filter lists.
		assertEquals(1 + 11, feed.size());

		// Pins: every member's pins, three a row, newest first; a pin opens its detail.
		phone.tapText(R.string.group_pins);
		AdapterView<?> pins = page(phone, R.id.pin_grid, 0);
		// Eleven pins give three full rows and a last row of two. Repeated names are separate
		// entries.
		assertEquals(Arrays.asList("Early Riser|Ridge Runner|Powder Hound", "First Tracks|First Tracks|Cobalt Climber",
				"Silver Streak|Vertical Mile|Early Riser", "First Tracks|Juniper Jumper"), rows(pins));
		// Builds the first grid row straight from the adapter and clicks its second cell, so the
		// check does not depend on the laid-out grid.
		phone.click(((ViewGroup) pins.getAdapter().getView(0, null, pins)).getChildAt(1)).top(PinDetailsActivity.class);
		assertEquals("Ridge Runner", text(phone.view(R.id.pin_title)));

		// Members: everyone in the group but you; a member opens their profile.
		phone.back();
		phone.tapText(R.string.group_members);
		AdapterView<?> members = page(phone, R.id.user_grid, 0);
		assertEquals(Arrays.asList("Riley R.", "Sam R."), rows(members));
		tapRow(phone, members, 0).top(UserProfileActivity.class);
		assertEquals("Riley R.", text(phone.view(R.id.user_name)));
	}

	@Test
	public void aTurnedPhoneStillLoadsThePinImages() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.family_button).rotate();
		phone.tapText(R.string.group_pins);
		AdapterView<?> pins = page(phone, R.id.pin_grid, 0);
		// The phone is turned before the pins page opens. After settle, the first pin's image must
		// no longer be the placeholder.
		ImageView image = ((ViewGroup) pins.getAdapter().getView(0, null, pins)).getChildAt(0).findViewById(R.id.pin_image);
		phone.settle();
		assertNotEquals(R.drawable.pin_placeholder_small, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void memberWithNoGroupSeesNoFamily() {
		Phone phone = Phone.launchSignedIn("taylor", "firstchair5").tap(R.id.family_button);
		phone.top(MyGroupsActivity.class);
		// Without a group, the normal content is hidden and only the no-family prompt shows.
		assertEquals(View.GONE, phone.view(R.id.normal_layout).getVisibility());
		assertEquals(phone.top().getString(R.string.cta_no_family), text(phone.view(R.id.cta_text)));
	}
}
