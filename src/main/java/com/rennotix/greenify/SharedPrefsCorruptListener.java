/*
 * Reports a mismatch between the in-memory and on-disk greenified-app maps by sending an analytics
 * action with the entries found only in memory and the disk map's size.
 */
package com.rennotix.greenify;

import com.pelverix.yezi.analytics.CategoriedActions;
import com.rennotix.greenify.analyzer.GreenifiedApps;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Reports entries of the in-memory map that are missing from the on-disk one. */
class SharedPrefsCorruptListener implements GreenifiedApps.GreenifiedAppsListener {

	SharedPrefsCorruptListener(final GreenifyActivity activity) { this.activity = activity; }

	final GreenifyActivity activity;

	@Override public void onInconsistent(final Map memCache, final Map diskCache) {
		final Map diff = new HashMap<>(memCache);
		// Removing every disk key leaves the memory-only entries, e.g. memory {a=1, b=2} and disk
		// {a} gives {b=2}.
		for (final String key : (Set<String>) diskCache.keySet()) diff.remove(key);
		final String diffExcerpt = diff.toString();
		// The excerpt is cut to at most 512 characters.
		activity.mAnalytics.sendAction(CategoriedActions.Temp.SharedPrefsCorrupt, diffExcerpt.substring(0, Math.min(diffExcerpt.length(), 512)), Long.valueOf(diskCache.size()));
	}
}
