/*
 * Checks that requests made after the server has dropped its sessions re-log in silently with the
 * stored credentials, and that a re-login the server refuses logs the user out.
 * BackendServer.forgetSessions makes the next request fail for want of a session, and each step
 * then opens a different screen so that a fresh request meets the expiry. The Login endpoint is
 * redirected and later restored to simulate a lost network, and the stored password is overwritten
 * in the authorization preferences to force a refusal.
 */
package com.obrenix.epicmix;

import static org.junit.Assert.assertEquals;

import android.widget.AdapterView;

import com.obrenix.epicmix.activities.MyFriendsActivity;
import com.obrenix.epicmix.activities.MyPhotosActivity;
import com.obrenix.epicmix.activities.NonLoggedInLandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	private static int count(Phone phone, int listId) {
		// Counts the adapter's items rather than laid-out children.
		return ((AdapterView<?>) phone.view(listId)).getAdapter().getCount();
	}

	@Test
	public void expiredSessionsReLogInSilentlyAndAFailedReLoginLogsOut() {
		Phone phone = Phone.launchSignedIn("jordan", "powder1");
		BackendServer.forgetSessions();
		phone.tap(R.id.photos_button).top(MyPhotosActivity.class);
		// The album request succeeds after the silent re-login and lists all five albums.
		assertEquals(5, count(phone, R.id.album_grid_view));

		// A second expiry in the same run re-logs in again.
		phone.back();
		BackendServer.forgetSessions();
		phone.tap(R.id.friends_button).top(MyFriendsActivity.class);
		// A second expiry is handled the same way, so the re-login can happen more than once in a
		// run.
		assertEquals(2, count(phone, R.id.friend_grid));

		// A re-login lost to the network fails its request; the next expiry still re-logs in.
		phone.back();
		// setEndpoint returns the previous URL, which is restored below so later steps log in
		// normally again.
		String login = Phone.setEndpoint("Login", "http://127.0.0.1:1/api/Login");
		BackendServer.forgetSessions();
		// The stats request fails because its re-login cannot connect; the test only requires that
		// this neither crashes nor blocks the steps after it.
		phone.tap(R.id.stats_button).back();
		Phone.setEndpoint("Login", login);

		// The password was changed elsewhere: the re-login fails.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.obrenix.epicmix.store.authorization", 0).edit()
				.putString("PASSWORD_KEY", "changed").commit();
		BackendServer.forgetSessions();
		// The refused re-login ends the session and shows the logged-out landing screen.
		phone.tap(R.id.dashboard_button).top(NonLoggedInLandingActivity.class);
		// Logging in can be started again from that landing screen.
		phone.tapText(R.string.log_in_now);
	}
}
