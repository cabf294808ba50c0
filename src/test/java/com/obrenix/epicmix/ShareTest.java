/*
 * Robolectric tests for sharing pins and photos to Facebook, Twitter and e-mail. The share helper
 * taps share, picks an item from the chooser alert and returns the final alert text;
 * signInToTwitter acts as the user's browser inside the Twitter dialog by requesting its authorize
 * page, taking the redirect and handing the callback to the dialog's WebViewClient. Some tests
 * redirect an endpoint or stop the backend to force a failure, and they check that the share
 * button is enabled again afterwards. The e-mail path is checked through the intents recorded in
 * phone.external and the result returned with answerExternal.
 */
package com.obrenix.epicmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.GridView;
import android.webkit.WebView;

import com.obrenix.epicmix.activities.PhotoDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Positions of the networks in the share chooser's item list.
	 */
	private static final int FACEBOOK = 0, TWITTER = 1, EMAIL = 2;

	@Test
	public void facebookLinkedSharesPinAndEarnedPin() {
		Phone phone = pin("jordan", "powder1", true);
		// A linked account shares directly, for an earned pin and then for a pin from the all
		// list.
		assertEquals("Your pin was shared.", share(phone, FACEBOOK));
		phone.back().tap(R.id.all_pins_button);
		PinsTest.openPin(phone, 0);
		assertEquals("Your pin was shared.", share(phone, FACEBOOK));
	}

	@Test
	public void facebookNotLinkedSignsInAndPostsWithItsToken() {
		// Without a token the server refuses a post for a user with no Facebook linked.
		assertEquals("Your pin was shared.", share(pin("riley", "snowfort3", false), FACEBOOK));
	}

	@Test
	public void twitterLinkedSharesPinAndEarnedPin() {
		Phone phone = pin("sam", "bluebird2", true);
		assertEquals("Your pin was shared.", share(phone, TWITTER));
		// A linked account never opens the Twitter sign-in dialog.
		assertNull(twitterDialog(phone));
		phone.back().tap(R.id.all_pins_button);
		PinsTest.openPin(phone, 0);
		assertEquals("Your pin was shared.", share(phone, TWITTER));
	}

	@Test
	public void twitterNotLinkedSignsInThroughTheDialog() throws Exception {
		Phone phone = pin("jordan", "powder1", false);
		share(phone, TWITTER);
		// A null verifier leaves the callback exactly as the server issued it, so the sign-in
		// succeeds.
		signInToTwitter(phone, null);
		assertEquals("Your pin was shared.", phone.alertMessage());
		// The server now has the account linked: the next share needs no sign-in.
		assertEquals("Your pin was shared.", share(phone, TWITTER));
		assertNull(twitterDialog(phone));
	}

	@Test
	public void twitterSignInCancelledEndsQuietlyAndAFailureShowsTheAlert() throws Exception {
		Phone phone = pin("jordan", "powder1", false);
		share(phone, TWITTER);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling the sign-in dialog adds no new alert: the newest alert is still the chooser,
		// and the share button works again.
		twitterDialog(phone).getDialog().cancel();
		phone.settle();
		assertEquals(chooser, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(true, phone.view(R.id.share_button).isEnabled());

		share(phone, TWITTER);
		// The token exchange fails with a replaced verifier and shows the no-network alert.
		signInToTwitter(phone, "wrong");
		assertEquals(phone.top().getString(R.string.cta_no_network), phone.alertMessage());
	}

	@Test
	public void emailOpensAChooserWithTheServersMessage() {
		Phone phone = pin("jordan", "powder1", true);
		share(phone, EMAIL);
		// The newest recorded external intent is the chooser; its EXTRA_INTENT is the mail.
		Intent mail = phone.external.get(phone.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I earned the Powder Hound pin", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(true, mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("I earned the Powder Hound pin at Marten Peak on December 13, 2026!"));
		// The share button stays disabled while the mail app is out and is enabled again once that
		// activity returns a result.
		assertEquals(false, phone.view(R.id.share_button).isEnabled());
		phone.answerExternal(Activity.RESULT_OK, 55);
		assertEquals(true, phone.view(R.id.share_button).isEnabled());

		phone.back().tap(R.id.all_pins_button);
		PinsTest.openPin(phone, 0);
		share(phone, EMAIL);
		mail = phone.external.get(phone.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		// An unearned pin gets a different subject from an earned one.
		assertEquals("The Cobalt Climber pin", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void photoSharedByFacebookTwitterAndEmail() throws Exception {
		Phone phone = photo();
		assertEquals("Your photo was shared.", share(phone, FACEBOOK));
		assertEquals(true, phone.view(R.id.share_button).isEnabled());
		share(phone, TWITTER);
		signInToTwitter(phone, null);
		assertEquals("Your photo was shared.", phone.alertMessage());
		share(phone, EMAIL);
		Intent mail = phone.external.get(phone.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("A photo from Marten Peak", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(true, mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("My photo from Marten Peak"));
		phone.answerExternal(Activity.RESULT_OK, 55);
		assertEquals(true, phone.view(R.id.share_button).isEnabled());
	}

	@Test
	public void photoShareFailureShowsTheAlert() {
		Phone phone = photo();
		// A has-network answer that is no JSON object fails the share.
		String hasFacebook = Phone.setEndpoint("SharingHasFacebook", "http://127.0.0.1:18642/api/Terms");
		assertEquals(phone.top().getString(R.string.share_photo_fail), share(phone, FACEBOOK));
		Phone.setEndpoint("SharingHasFacebook", hasFacebook);
		BackendServer.stop();
		assertEquals(phone.top().getString(R.string.share_photo_fail), share(phone, FACEBOOK));
		// A failed share leaves the button enabled again.
		assertEquals(true, phone.view(R.id.share_button).isEnabled());
	}

	/** Signs in as jordan and opens the first photo of the first album. */
	private static Phone photo() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1").tap(R.id.photos_button);
		GridView grid = phone.view(R.id.album_grid_view);
		// Clicks views built by the adapters rather than laid-out children, opening the first
		// album and then its first photo.
		grid = phone.click(grid.getAdapter().getView(0, null, grid)).view(R.id.thumbs_grid_view);
		phone.click(grid.getAdapter().getView(0, null, grid)).top(PhotoDetailActivity.class);
		return phone;
	}

	/** Signs in, opens Pins and the first earned pin or the first of all pins. */
	private static Phone pin(String user, String password, boolean earned) {
		Phone phone = Phone.launchSignedIn(user, password).tap(R.id.pins_button);
		if (!earned) {
			phone.tap(R.id.all_pins_button);
		}
		PinsTest.openPin(phone, 0);
		return phone;
	}

	/** Taps share, picks the network and returns the alert shown at the end, if any. */
	static String share(Phone phone, int network) {
		phone.tap(R.id.share_button);
		// Clicks the chooser item at that network's index; settle runs the queued work before the
		// alert is read.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(network);
		phone.settle();
		return phone.alertMessage();
	}

	static DialogFragment twitterDialog(Phone phone) {
		// The Twitter sign-in is the dialog fragment added under the tag "dialog"; it is null when
		// none is open.
		return (DialogFragment) ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentByTag("dialog");
	}

	/**
	 * Plays the user's browser in the Twitter dialog: follows the authorize page to its redirect and
	 * hands the callback URL (its verifier replaced, if one is given) to the dialog's web view client.
	 */
	static void signInToTwitter(Phone phone, String verifier) throws Exception {
		WebView web = (WebView) ((ViewGroup) twitterDialog(phone).getView()).getChildAt(0);
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// The redirect is not followed, so its Location header can be read: that header is the
		// callback URL carrying oauth_verifier.
		c.setInstanceFollowRedirects(false);
		String callback = c.getHeaderField("Location");
		c.disconnect();
		if (verifier != null) {
			// Replaces only the verifier's value, up to the next "&". Example:
			// "oauth_verifier=x&s=1" with "wrong" becomes "oauth_verifier=wrong&s=1".
			callback = callback.replaceAll("oauth_verifier=[^&]*", "oauth_verifier=" + verifier);
		}
		// The callback goes to the client's shouldOverrideUrlLoading as if the web view had
		// navigated there, which finishes the sign-in.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
		phone.settle();
	}
}
