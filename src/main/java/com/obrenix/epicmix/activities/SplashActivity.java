package com.obrenix.epicmix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.data.DatabaseHelper;
import com.obrenix.epicmix.utils.UserPrefs;

/**
 * Displays a screen once at the start of the application just before the first
 * landing activity appears.  Also handles application upgrades.
 *
 */
public class SplashActivity extends BaseActivity {

    /**
     * Amount of time to display this screen
     */
    private static final int SPLASH_DISPLAY_TIME_IN_MILLISECONDS = 3000;

    private final Handler mHandler = new Handler();

    /**
     * On creating the content view is set to {@code splash.xml}.  If this activity was result of an
     * application upgrade, code is run to upgrade the database.  A new {@code Handler} is launched
     * and its runnable is run after an SPLASH_DISPLAY_TIME_IN_MILLISECONDS constant number of milliseconds
     * (500 in debug mode).
     * 
     * When this runnable is run the next activity is launched to replace this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        //
        // if version changed, do any upgrades
        //

        int prevVersionCode;
        int curVersionCode = getEpicApplication().getVersionCode();

        // Get the previous version code
        prevVersionCode = UserPrefs.getIntValue(this, "Version", 0);
        // The stored version defaults to 0, so a first launch also runs the upgrade. The new
        // version is saved only after the upgrade returns, so an upgrade that throws runs again on
        // the next launch.
        if (prevVersionCode < curVersionCode) {
            DatabaseHelper db = DatabaseHelper.getInstance(this);

            db.upgradeResortsAndPins();          // update resorts and pins
            UserPrefs.setIntValue(this, "Version", curVersionCode);
        }

        //Create handler and runnable to launch next activity on delay
        mHandler.postDelayed(new Runnable(){
            public void run() {
                // Runs on the main thread after the delay, unless the splash was destroyed first.
                SplashActivity.this.startActivity(new Intent(
                        SplashActivity.this, NonLoggedInLandingActivity.class));
                SplashActivity.this.finish();
                // This must directly follow finish. It gives the landing screen no enter animation
                // and fades the splash out.
                SplashActivity.this.overridePendingTransition(0, R.anim.splash_fadeout);
            }
        }, getEpicApplication().isDebugMode() ? 500 : SPLASH_DISPLAY_TIME_IN_MILLISECONDS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
