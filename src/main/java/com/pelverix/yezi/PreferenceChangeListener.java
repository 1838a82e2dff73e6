/*
 * On any shared preference change, whatever the key, records the current size of the activity's
 * mManager as analytics long dimension 1.
 */
package com.pelverix.yezi;

import android.content.SharedPreferences;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final GreenifyActivity activity;

    PreferenceChangeListener(GreenifyActivity activity) {
        this.activity = activity;
    }

    public void onSharedPreferenceChanged( final SharedPreferences preferences, final String key) {
        activity.analytics.setLongDimension(0x1, activity.mManager.size());
    }
}
