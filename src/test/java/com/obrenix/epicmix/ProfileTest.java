/*
 * Robolectric tests for another user's profile: its header, the activity feed headed by season
 * stats, the pins tab, the photo albums and the calls to action shown for empty tabs. They borrow
 * FriendsTest's helpers, and the expected strings show how those helpers report views: the texts
 * of a view or of each row are joined with "|". Tabs are switched by tapping their label text, and
 * each tab's list is then read from the top activity.
 */
package com.obrenix.epicmix;

import static com.obrenix.epicmix.FriendsTest.page;
import static com.obrenix.epicmix.FriendsTest.rows;
import static com.obrenix.epicmix.FriendsTest.tapRow;
import static com.obrenix.epicmix.FriendsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.AdapterView;

import com.obrenix.epicmix.activities.AlbumThumbsActivity;
import com.obrenix.epicmix.activities.UserProfileActivity;
import com.raptureinvenice.webimageview.image.WebImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Test
	public void friendProfileShowsSummaryStatsFeedPinsAndAlbums() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.friends_button);
		// Opens the second friend in the friends grid.
		tapRow(phone, page(phone, R.id.friend_grid, 0), 1).top(UserProfileActivity.class);
		// The name view's parent holds both the name and the last-activity line, so reading the
		// parent checks both at once.
		assertEquals("Sam R.|Last activity: 12/14/2026", text((View) phone.view(R.id.user_name).getParent()));
		assertNotNull("avatar downloaded", ((WebImageView) phone.view(R.id.user_avatar)).getDrawable());

		// Activity: the season stats grid heads the feed, newest first.
		assertEquals(Arrays.asList("Season 2026/27|34,000|Vertical Feet|3|Pins|8|Level|190|Points|2|Photos|22|Lifts",
				"Sam R.|added a photo|12/14/2026 @ Silverlark Basin",
				"Sam R.|checked in|at Silverlark Basin|12/14/2026 @ Silverlark Basin",
				"Sam R.|earned a pin|Ridge Runner|12/13/2026 @ Marten Peak"), rows(page(phone, R.id.feed_list, 0)));

		phone.tapText(R.string.user_pins);
		// Three pins make one row of the pin grid.
		assertEquals(Arrays.asList("First Tracks|Ridge Runner|Early Riser"), rows(page(phone, R.id.pin_grid, 0)));

		phone.tapText(R.string.user_photos);
		AdapterView<?> albums = page(phone, R.id.album_grid_view, 0);
		// The all-photos tile comes first and adds up the day albums (1 + 1 = 2).
		assertEquals(Arrays.asList("All Photos|2 Photos", "December 14, 2026|1 Photo", "December 13, 2026|1 Photo"), rows(albums));
		// Clicks the view built for item 1, the newest day album, which opens its thumbnails.
		phone.click(albums.getAdapter().getView(1, null, albums)).top(AlbumThumbsActivity.class);
		assertEquals("December 14, 2026|1 photo", text(phone.view(R.id.album_name)) + "|" + text(phone.view(R.id.album_count)));
		assertEquals(1, ((AdapterView<?>) phone.view(R.id.thumbs_grid_view)).getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "h2000dp")
	public void profileFromTheFamilyFeedShowsTheLevelTheStatsBring() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.dashboard_button).tap(R.id.dashboard_filter_family);
		// The tall screen set by the qualifier lays out enough feed rows that a fourth avatar is
		// shown, so get(3) exists.
		phone.click(phone.shownViews(R.id.user_avatar).get(3)).top(UserProfileActivity.class);
		assertEquals("Riley R.", phone.text(R.id.user_name));
		// The level in the stats grid is the one that follows from that user's stats.
		assertEquals("Season 2026/27|9,100|Vertical Feet|1|Pins|3|Level|40|Points|1|Photos|8|Lifts",
				rows(page(phone, R.id.feed_list, 0)).get(0));
	}

	@Test
	public void emptyTabsNameTheUser() {
		// alex (seed) has one friend, Casey N., who has no stats, activity, pins or photos.
		Phone phone = Phone.launchSignedIn("alex", "newsnow6").tap(R.id.friends_button);
		// Opens the account's only friend, whose tabs are all empty.
		tapRow(phone, page(phone, R.id.friend_grid, 0), 0).top(UserProfileActivity.class);
		assertEquals("Casey N.", text((View) phone.view(R.id.user_name).getParent()));
		// Each empty tab puts the user's name into its own call to action.
		assertEquals("Casey N. has no stats this season yet.", text(page(phone, R.id.cta_text_header, 0)));
		// The feed's call to action is a sibling of the list, so it is found through the list's
		// parent.
		assertEquals("Casey N. has no activity yet.", text(((View) page(phone, R.id.feed_list, 0).getParent()).findViewById(R.id.cta_text)));
		phone.tapText(R.string.user_pins);
		assertEquals("Casey N. has no pins yet.", text(((View) page(phone, R.id.pin_grid, 0).getParent()).findViewById(R.id.cta_text)));
		phone.tapText(R.string.user_photos);
		assertEquals("Casey N. has no photos yet.", text(((View) page(phone, R.id.album_grid_view, 0).getParent()).findViewById(R.id.cta_text)));
	}
}
