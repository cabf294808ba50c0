/*
 * Launch tests. The splash hands over to the landing screen after 3000 ms, and the landing
 * screen's three choices lead on. An install whose database version is set back to 17 has its
 * season stats emptied on the next launch. A server config saved through Config is still read
 * after the app is launched again.
 */
package com.obrenix.epicmix;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obrenix.epicmix.activities.NonLoggedInLandingActivity;
import com.obrenix.epicmix.activities.SignInActivity;
import com.obrenix.epicmix.activities.SplashActivity;
import com.obrenix.epicmix.data.DatabaseHelper;
import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.utils.StringUtils;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsSplashThenLandingWithItsThreeChoices() {
		Phone phone = Phone.launch();
		assertEquals(SplashActivity.class, phone.top().getClass());

		phone.pass(3000).top(NonLoggedInLandingActivity.class);
		phone.tapText(R.string.log_in_now).top(SignInActivity.class);
		phone.back().top(NonLoggedInLandingActivity.class);
		phone.tapText(R.string.get_new_login);
		phone.back().tapText(R.string.enter_as_guest);
	}

	@Test
	public void anInstallOnTheLastSchemaRebuildsItsStatsTable() throws Exception {
		// Opening stats first fills the season stats table. That way the zero count after the
		// relaunch shows a rebuild rather than a table that was never filled.
		Phone.launchSignedIn("jordan", "powder1").tap(R.id.stats_button);
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(true, DatabaseHelper.getInstance(app).getSeasonStatsDao().countOf() > 0);
		// Lowering the stored SQLite version below the helper's own makes the next open run the
		// upgrade path.
		DatabaseHelper.getInstance(app).getWritableDatabase().setVersion(17);
		Phone.launch();
		assertEquals(0, DatabaseHelper.getInstance(app).getSeasonStatsDao().countOf());
	}

	@Test
	public void aSavedServerConfigOutlivesARestart() throws Exception {
		Phone.launchToLanding();
		Context app = RuntimeEnvironment.getApplication();
		JSONObject config = new JSONObject(StringUtils.readRawResourceAsString(app, R.raw.ver));
		// Only the FAQs content endpoint is changed from the bundled config. Reading back exactly
		// that URL after the relaunch proves the saved copy was loaded, not the bundled one.
		config.getJSONObject("Endpoints").getJSONObject("FAQs").put("Content", "http://127.0.0.1:18642/api/Terms");
		Config.saveConfig(app, config);
		Phone.launchToLanding();
		assertEquals("http://127.0.0.1:18642/api/Terms", Config.getEndpoint(app, "FAQs"));
	}
}
