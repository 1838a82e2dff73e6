/*
 * On any shared preference change, whatever the key, sets analytics long dimension 1 to the
 * current size of the activity's greenifier.
 */
package com.rennotix.greenify;

import android.content.SharedPreferences;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	PreferenceChangeListener(final GreenifyActivity activity) {
		this.activity = activity;
	}

	@Override public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
		activity.mAnalytics.setLongDimension(1, activity.greenifier.size());
	}

	final GreenifyActivity activity;
}
