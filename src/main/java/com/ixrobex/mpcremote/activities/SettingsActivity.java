/*
 * Shows the preference screen built from R.xml.preferences in a PreferenceFragment added to
 * cont_settings, with an up button that behaves like Back. The fragment asks DeviceUtils whether a
 * separate pro package is available. When it is, the get-pro entry is disabled and five
 * preferences are enabled; otherwise the reverse.
 */
package com.ixrobex.mpcremote.activities;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import app.util.DeviceUtils;

import com.ixrobex.mpcremote.R;

public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		getFragmentManager().beginTransaction().add(R.id.cont_settings, new SettingsFragment()).commit();

		findViewById(R.id.btn_nav_up).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same as pressing Back, which finishes this plain Activity.
				onBackPressed();
			}
		});
	}

	public static class SettingsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.preferences);

			final boolean isPro = DeviceUtils.isPackageAvailable(getActivity(), "com.ixrobex.mpcremotepro", true);

			final Preference pProNotInstalled = findPreference("pref_key_get_pro");

			pProNotInstalled.setEnabled(!isPro);

			// Each key must exist in R.xml.preferences, since the findPreference result is used
			// without a null check.
			findPreference("pref_key_skip_amount").setEnabled(isPro);
			findPreference("pre_key_half_rewind_time").setEnabled(isPro);
			findPreference("pref_key_vibrate").setEnabled(isPro);
			findPreference("pref_key_theme_amoled").setEnabled(isPro);
			findPreference("pref_key_theme_keep_alive").setEnabled(isPro);


		}
	}
}
