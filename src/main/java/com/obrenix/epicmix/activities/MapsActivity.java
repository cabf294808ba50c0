/*
 * Shows the mountain map fragment as an interactive full-screen-capable map. onCreate turns off
 * the fragment's promo, enables touch and turns off touch toggles. The two public methods switch
 * the map container between a full-screen look and a framed look.
 */
package com.obrenix.epicmix.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obrenix.epicmix.R;
import com.obrenix.epicmix.dashboard.MountainDashboardFragment;

public class MapsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps);
        // The fragment is declared in the maps layout, so it already exists once setContentView
        // returns.
        MountainDashboardFragment mountainmap = (MountainDashboardFragment)getSupportFragmentManager().findFragmentById(R.id.mountain_dashboard_fragment);
        mountainmap.removePromo();
        mountainmap.enableTouch();
        mountainmap.setTouchToggles(false);
    }
    
    /**
     * Hides the action bar, drops the container's margins to zero and paints its background black.
     * The cast needs the container's parent to be a LinearLayout.
     */
    public void enterFullscreenMap() {
    	findViewById(R.id.action_bar).setVisibility(View.GONE);
    	RelativeLayout mountainContainer = (RelativeLayout)findViewById(R.id.mountain_face_content);
	    ViewGroup.LayoutParams params = mountainContainer.getLayoutParams();
    	((LinearLayout.LayoutParams) params).setMargins(0, 0, 0, 0);
    	mountainContainer.setBackgroundColor(Color.BLACK);
    }
    
    /**
     * Undoes enterFullscreenMap by restoring the action bar, 10-pixel margins and a white
     * background.
     */
    public void leaveFullscreenMap() {
    	findViewById(R.id.action_bar).setVisibility(View.VISIBLE);
    	RelativeLayout mountainContainer = (RelativeLayout)findViewById(R.id.mountain_face_content);
	    ViewGroup.LayoutParams params = mountainContainer.getLayoutParams();
    	((LinearLayout.LayoutParams) params).setMargins(10, 10, 10, 10);
    	mountainContainer.setBackgroundColor(Color.WHITE);
    }
}
