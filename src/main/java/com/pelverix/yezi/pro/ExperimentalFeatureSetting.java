package com.pelverix.yezi.pro;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.util.Map;

/**
 * Experimental features, for the device owner: a switch for each patch stored in the app's default
 * preferences, which the Xposed patches (com.rennotix.xposed.PatchModule) read by patch name.
 */
public class ExperimentalFeatureSetting extends PreferenceActivity {

	@SuppressWarnings("deprecation") @Override protected void onCreate(final Bundle state) {
		super.onCreate(state);
		final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		for (final Map.Entry<String, ?> patch : getPreferenceManager().getSharedPreferences().getAll().entrySet()) {
			if (! (patch.getValue() instanceof Boolean)) continue;
			final CheckBoxPreference toggle = new CheckBoxPreference(this);
			toggle.setKey(patch.getKey());
			toggle.setTitle(patch.getKey());
			screen.addPreference(toggle);
		}
		setPreferenceScreen(screen);
	}
}
