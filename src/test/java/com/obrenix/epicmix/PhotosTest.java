/*
 * Robolectric tests that drive the photo screens through the Phone helper: the album grid, an
 * album's thumbnail grid, the paged photo detail, caption editing, deletion and the buttons only a
 * photo's owner gets. Each test signs in against the BackendServer test server, taps its way from
 * screen to screen and checks the views of whichever activity is on top. The helpers read the live
 * grid or pager of the top activity, so the matching screen must be on top when they are called.
 * Tests that stop the backend do so after sign-in, so that only the request made by the next
 * screen fails.
 */
package com.obrenix.epicmix;

import static com.obrenix.epicmix.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.obrenix.epicmix.activities.AlbumThumbsActivity;
import com.obrenix.epicmix.activities.MyPhotosActivity;
import com.obrenix.epicmix.activities.PhotoDetailActivity;
import com.obrenix.epicmix.activities.UserProfileActivity;
import com.obrenix.epicmix.widgets.WebImageTouchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	/** Taps the grid cell at that position on the top screen. */
	private static Phone tapCell(Phone phone, int gridId, int position) {
		// Uses the grid's laid-out child at that index, not an adapter item, so the position must
		// be one of the cells the grid has already built.
		return phone.click(((GridView) phone.view(gridId)).getChildAt(position));
	}

	/** The shown page of the photo detail pager. */
	private static View page(Phone phone) {
		ViewPager pager = phone.top(PhotoDetailActivity.class).findViewById(R.id.photo_pager);
		// Gets the fragment for the pager's current index and returns its view. The result belongs
		// to the page shown at call time, so after paging the tests call this again instead of
		// keeping the old view.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	@Test
	public void albumTilesOpenTheirThumbnailsAndThePhotoDetail() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.photos_button);
		GridView albums = phone.top(MyPhotosActivity.class).findViewById(R.id.album_grid_view);
		// The seeded account has five album tiles; tile 0 holds all of its photos, tile 1 holds
		// one and tile 4 holds two.
		assertEquals(5, albums.getChildCount());
		assertEquals("December 5, 2026", text(albums.getChildAt(4), R.id.photo_album_date_text));
		// Tile labels capitalise and pluralise by count ("1 Photo" against "2 Photos"), while the
		// thumbnail header below uses lower case ("1 photo").
		assertEquals("2 Photos", text(albums.getChildAt(4), R.id.photo_album_count_text));
		assertEquals("1 Photo", text(albums.getChildAt(1), R.id.photo_album_count_text));
		// A non-null drawable shows that the tile's cover image was downloaded, not just that the
		// tile was laid out.
		assertNotNull(((ImageView) albums.getChildAt(4).findViewById(R.id.photo_image)).getDrawable());

		tapCell(phone, R.id.album_grid_view, 0).top(AlbumThumbsActivity.class);
		assertEquals(5, ((GridView) phone.view(R.id.thumbs_grid_view)).getChildCount());
		// Back returns to the album grid, so the next tapCell finds album_grid_view on the top
		// activity.
		phone.back();
		tapCell(phone, R.id.album_grid_view, 1).top(AlbumThumbsActivity.class);
		assertEquals("December 13, 2026", phone.text(R.id.album_name));
		assertEquals("1 photo", phone.text(R.id.album_count));
		phone.back();

		tapCell(phone, R.id.album_grid_view, 4).top(AlbumThumbsActivity.class);
		assertEquals("December 5, 2026", phone.text(R.id.album_name));
		assertEquals("2 photos", phone.text(R.id.album_count));
		assertEquals(2, ((GridView) phone.view(R.id.thumbs_grid_view)).getChildCount());
		assertNotNull(((ImageView) phone.view(R.id.photo_image)).getDrawable());

		// Opening the second of the album's two thumbnails lands on its last photo, so prev is
		// shown and next is hidden.
		tapCell(phone, R.id.thumbs_grid_view, 1).top(PhotoDetailActivity.class);
		View page = page(phone);
		assertNotNull(((WebImageTouchView) page.findViewById(R.id.photo_detail_view)).getDrawable());
		assertEquals("First chair of the season", text(page, R.id.caption_text));
		assertEquals("12/05/2026 @ Marten Peak", text(page, R.id.photo_time));
		assertEquals(View.VISIBLE, phone.view(R.id.prev_button).getVisibility());
		assertEquals(View.INVISIBLE, phone.view(R.id.next_button).getVisibility());

		// Prev moves to index 0, the first photo, where there is nothing earlier and prev hides
		// itself.
		phone.tap(R.id.prev_button);
		assertEquals("Bluebird skies over the Back Side", text(page(phone), R.id.caption_text));
		assertEquals(View.INVISIBLE, phone.view(R.id.prev_button).getVisibility());

		ViewPager pager = phone.view(R.id.photo_pager);
		pager.beginFakeDrag();
		// A negative drag moves the content left, which pages forward; 0.8 of the width is far
		// enough for the pager to settle on the next page rather than snap back.
		pager.fakeDragBy(-0.8f * pager.getWidth());
		pager.endFakeDrag();
		// Lets the settling scroll finish before the current item is read.
		phone.pass(1000);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("First chair of the season", text(page(phone), R.id.caption_text));
		assertEquals(View.VISIBLE, phone.view(R.id.prev_button).getVisibility());

		// All Photos still holds the day album's photos once that album has been opened.
		tapCell(phone.back().back(), R.id.album_grid_view, 0).top(AlbumThumbsActivity.class);
		// Two backs leave the detail and the day album; the all-photos tile still reports five
		// photos.
		assertEquals("5 photos", phone.text(R.id.album_count));
		assertEquals(5, ((GridView) phone.view(R.id.thumbs_grid_view)).getChildCount());
	}

	@Test
	public void noAlbumsShowsItsCallToAction() {
		Phone phone = Phone.launchSignedIn("taylor", "firstchair5").tap(R.id.photos_button);
		// getCount reads the adapter, which holds zero albums, not just zero laid-out children.
		assertEquals(0, ((GridView) phone.top(MyPhotosActivity.class).findViewById(R.id.album_grid_view)).getCount());
		assertEquals(View.VISIBLE, phone.view(R.id.cta_text).getVisibility());
		assertEquals(phone.top().getString(R.string.cta_no_photos), phone.text(R.id.cta_text));
	}

	@Test
	public void backendDownShowsNoNetwork() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1");
		// Stopping after sign-in lets sign-in succeed, so the album request alone fails and the
		// call to action shows the no-network text instead of the no-photos one.
		BackendServer.stop();
		phone.tap(R.id.photos_button);
		assertEquals(0, ((GridView) phone.top(MyPhotosActivity.class).findViewById(R.id.album_grid_view)).getCount());
		assertEquals(View.VISIBLE, phone.view(R.id.cta_text).getVisibility());
		assertEquals(phone.top().getString(R.string.cta_no_network), phone.text(R.id.cta_text));
	}

	/** Signs jordan in and opens the photo at that position of the album tile at that position. */
	private static Phone openJordansPhoto(int album, int photo) {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.photos_button);
		tapCell(phone, R.id.album_grid_view, album);
		return tapCell(phone, R.id.thumbs_grid_view, photo);
	}

	/** Taps a shown button of the shown photo page. */
	private static void tapOnPage(Phone phone, int id) {
		View button = page(phone).findViewById(id);
		// Fails here if the button is hidden for this user, so a hidden view is never clicked.
		assertEquals(View.VISIBLE, button.getVisibility());
		phone.click(button);
	}

	private static EditText captionField(Phone phone) {
		// The caption field is the edit container's first child and is looked up again on every
		// call, because the page view can change.
		return (EditText) ((ViewGroup) page(phone).findViewById(R.id.edit_text_container)).getChildAt(0);
	}

	@Test
	public void editedCaptionIsKeptAndCancelKeepsTheOldOne() {
		Phone phone = openJordansPhoto(1, 0);
		tapOnPage(phone, R.id.edit_button);
		assertEquals(View.VISIBLE, page(phone).findViewById(R.id.edit_text_container).getVisibility());
		captionField(phone).setText("Too good to keep short ".repeat(6));
		// The repeated phrase is 23 characters, so 6 copies make 138; the field keeps only 120 of
		// them, showing that it caps caption length.
		assertEquals(120, captionField(phone).getText().length());
		captionField(phone).setText("Deep and light");
		tapOnPage(phone, R.id.save_button);
		// Gives the save request time to complete before the page is read.
		phone.pass(3000);
		assertEquals("Deep and light", text(page(phone), R.id.caption_text));

		phone.back();
		// Reopening the photo from the thumbnails shows the saved caption, so it was kept beyond
		// the open page.
		tapCell(phone, R.id.thumbs_grid_view, 0);
		assertEquals("Deep and light", text(page(phone), R.id.caption_text));

		tapOnPage(phone, R.id.edit_button);
		captionField(phone).setText("Never mind");
		// Cancel throws away the typed text, shows the old caption again and brings back the edit
		// button.
		tapOnPage(phone, R.id.cancel_button);
		assertEquals("Deep and light", text(page(phone), R.id.caption_text));
		assertEquals(View.VISIBLE, page(phone).findViewById(R.id.edit_button).getVisibility());

		tapOnPage(phone, R.id.edit_button);
		captionField(phone).setText("");
		tapOnPage(phone, R.id.save_button);
		phone.pass(3000);
		// An empty caption is saved as empty and shown as the add-a-caption prompt.
		assertEquals(phone.top().getString(R.string.photo_detail_add_a_caption), text(page(phone), R.id.caption_text));
	}

	@Test
	public void aTurnedPhoneKeepsThePhotoAndItsOwnersButtons() {
		Phone phone = openJordansPhoto(1, 0);
		String caption = text(page(phone), R.id.caption_text);
		// Rotation recreates the activity, so the page is looked up again to compare the caption
		// and the owner's edit button.
		phone.rotate();
		assertEquals(caption, text(page(phone), R.id.caption_text));
		assertEquals(View.VISIBLE, page(phone).findViewById(R.id.edit_button).getVisibility());
	}

	private static void answer(Phone phone, int button) {
		// Clicks a button, chosen by its AlertDialog constant, on the newest alert dialog.
		phone.click(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
	}

	@Test
	public void deletedPhotoLeavesTheBackendItsAlbumAndTheLists() {
		// Second photo of tile 4, the two-photo album.
		Phone phone = openJordansPhoto(4, 1);
		tapOnPage(phone, R.id.delete_button);
		// Declining the confirmation keeps the detail screen open on the same photo.
		answer(phone, AlertDialog.BUTTON_NEGATIVE);
		phone.top(PhotoDetailActivity.class);
		assertEquals("First chair of the season", text(page(phone), R.id.caption_text));

		tapOnPage(phone, R.id.delete_button);
		answer(phone, AlertDialog.BUTTON_POSITIVE);
		// A confirmed delete closes the detail and returns to the album, which now lists one photo
		// instead of two.
		phone.top(AlbumThumbsActivity.class);
		assertEquals("1 photo", phone.text(R.id.album_count));
		assertEquals(1, ((GridView) phone.view(R.id.thumbs_grid_view)).getChildCount());
		tapCell(phone, R.id.thumbs_grid_view, 0);
		assertEquals("Bluebird skies over the Back Side", text(page(phone), R.id.caption_text));

		phone.back().back().top(MyPhotosActivity.class);
		GridView albums = phone.view(R.id.album_grid_view);
		// Back on the album grid, the all-photos tile drops from five to four and tile 4 from two
		// to one, so the delete reached both album lists.
		assertEquals("4 Photos", text(albums.getChildAt(0), R.id.photo_album_count_text));
		assertEquals("1 Photo", text(albums.getChildAt(4), R.id.photo_album_count_text));
	}

	@Test
	public void failedDeleteSaysSoAndKeepsThePhoto() {
		Phone phone = openJordansPhoto(1, 0);
		// Stopped after the photo is open, so only the delete request fails.
		BackendServer.stop();
		tapOnPage(phone, R.id.delete_button);
		answer(phone, AlertDialog.BUTTON_POSITIVE);
		phone.top(PhotoDetailActivity.class);
		assertEquals(phone.top().getString(R.string.delete_photo_fail),
				phone.alertMessage());
		// The photo stays on the page after the failed delete.
		assertEquals("Fresh powder", text(page(phone), R.id.caption_text));
	}

	/**
	 * Another user's photo keeps its caption and share button, while edit and delete are GONE, not
	 * merely invisible.
	 */
	private static void assertNoEditOrDelete(Phone phone, String caption) {
		View page = page(phone);
		assertEquals(caption, text(page, R.id.caption_text));
		assertEquals(View.VISIBLE, page.findViewById(R.id.share_button).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.edit_button).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.delete_button).getVisibility());
	}

	@Test
	public void anotherUsersPhotoFromTheFeedOrTheProfileHasNoEditOrDelete() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.dashboard_button);
		// The friends filter of the feed; row 1 is a friend's photo entry.
		View samsRow = ((ListView) phone.tap(R.id.dashboard_filter_friends).view(R.id.feed_list)).getChildAt(1);
		phone.click(samsRow.findViewById(R.id.photo_thumbnail)).top(PhotoDetailActivity.class);
		assertNoEditOrDelete(phone, "Silverlark sunrise");

		// Going back rebuilds the feed list, so the row is read again before its avatar is tapped.
		samsRow = ((ListView) phone.back().view(R.id.feed_list)).getChildAt(1);
		RadioGroup tabs = phone.click(samsRow.findViewById(R.id.user_avatar)).top(UserProfileActivity.class).findViewById(R.id.page_switcher);
		// Tab 2 of the profile's page switcher shows the friend's albums, and tile 2 is one of
		// that friend's day albums.
		tapCell(phone.click(tabs.getChildAt(2)), R.id.album_grid_view, 2).top(AlbumThumbsActivity.class);
		assertEquals("December 13, 2026", phone.text(R.id.album_name));
		tapCell(phone, R.id.thumbs_grid_view, 0).top(PhotoDetailActivity.class);
		assertNoEditOrDelete(phone, "Family day");
	}
}
