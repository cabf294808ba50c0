/*
 * Only inflates the settings layout and holds no state. The layout's click handlers are therefore
 * looked up on whatever activity hosts this fragment.
 */
package com.obrenix.epicmix.sharesettings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrenix.epicmix.R;

/**
 * The main settings list. Its buttons call the host activity's handlers through android:onClick.
 */
public class SettingsFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings_fragment, container, false);
	}
}
