package com.obrenix.epicmix;

import static org.junit.Assert.assertEquals;

import com.obrenix.epicmix.activities.NonLoggedInLandingActivity;
import com.obrenix.epicmix.activities.SignInActivity;
import com.obrenix.epicmix.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
