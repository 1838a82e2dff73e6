/*
 * Sends analytics describing preference entries that were stored but missing after loading.
 */
package com.pelverix.yezi;

import com.pelverix.yezi.analytics.CategoriedActions;
import com.pelverix.yezi.core.GreenifiedApps;

import java.util.HashMap;
import java.util.Map;

class SharedPrefsCorruptListener implements GreenifiedApps.ConsistencyListener {

    @Override public void onInconsistent(final Map stored, final Map loaded) {
        // A copy of the stored map with every loaded key removed. Stored {a,b,c} with loaded {a}
        // leaves b and c, sent with value 1, the loaded size. Text longer than 512 characters is
        // cut.
        final Map inconsistent = new HashMap(stored);
        for (final Object key : loaded.keySet()) inconsistent.remove(key);
        final String error = inconsistent.toString();
        activity.analytics.sendAction(CategoriedActions.Temp.SharedPrefsCorrupt, error.substring(0, Math.min(error.length(), 512)), (long) loaded.size());
    }

    final GreenifyActivity activity;

    SharedPrefsCorruptListener(GreenifyActivity activity) {
        this.activity = activity;
    }

}
