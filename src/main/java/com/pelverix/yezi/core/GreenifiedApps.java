/*
 * Keeps greenified packages, each mapped to a reason string, in a multi-process preferences file
 * mirrored by an in-memory cache filtered to installed hibernation candidates. addApp and
 * removeApp change the cache first, commit that one change, then reload the file and check that
 * every cached package survived. If the commit fails or a package is missing, the whole file is
 * rewritten from the cache. Read methods are unsynchronized and return views of whichever map apps
 * currently holds.
 */
package com.pelverix.yezi.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.rennotix.common.content.SharedPrefsWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Per-package preferences for Greenify */
public class GreenifiedApps {

	public interface ConsistencyListener {

		void onInconsistent(Map packageNames, Map loadedPackageNames);
	}

	public GreenifiedApps(final Context context) {
		this.context = context;
		prefs = loadPrefs();
		apps = filterInstalled(new HashMap(prefs.getAll()));
	}

	private SharedPreferences loadPrefs() {
		return SharedPrefsWrapper.wrap(context.getSharedPreferences(PREF_GREENIFIED_APPS, Context.MODE_MULTI_PROCESS));
	}

	/**
	 * Mutates and returns the map it is given, so callers pass a copy of getAll(), whose map must
	 * not be modified; non-String values, uninstalled packages and packages failing
	 * Hibernation.isHibernationCandidate are dropped.
	 */
	private Map filterInstalled(final Map map) {
		final PackageManager pm = context.getPackageManager();
		for (final Iterator it = map.entrySet().iterator(); it.hasNext();) {
			final Map.Entry entry = (Map.Entry) it.next();
			if (! (entry.getValue() instanceof String)) { it.remove(); continue; }
			try {
				final ApplicationInfo app = pm.getApplicationInfo((String) entry.getKey(), 0);
				if (! Hibernation.isHibernationCandidate(context, app, true))
					it.remove();	// Not eligible for hibernation
			} catch (final PackageManager.NameNotFoundException e) {
				it.remove();		// Not installed
			}
		}
		return map; 
	}

	public void addChangeListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	public void setConsistencyListener(final ConsistencyListener listener) {
		consistencyListener = listener;
	}

	public Set getPackageNames() {
		// A view of the current map; after a successful reloadAndVerify apps points to a new map,
		// so views taken earlier stop following changes.
		return apps.keySet();
	}

	public Set<Map.Entry<String, Object>> getEntries() {
		return apps.entrySet();
	}

	public int size() {
		return apps.size();
	}
	public boolean isEmpty() {
		return apps.isEmpty();
	}

	public boolean isGreenified(final String packageName) {
		return apps.containsKey(packageName);
	}

	/**
	 * Synchronized with removeApp so cache and file changes do not interleave. apps.put always
	 * stores the new reason, and the commit is skipped only when put returned the same reason.
	 */
	public synchronized void addApp(final String packageName, final String reason) {
		if (TextUtils.isEmpty(packageName)) throw new IllegalArgumentException(packageName + "=" + reason);

		if (!packageName.equals(stripControlChars(packageName)))
			throw new IllegalArgumentException("Invalid package name: " + packageName);

		// reason must be non-null. Characters below U+0020 are dropped before caching and storing;
		// for example, "a\tb" becomes "ab".
		final String pendingReason = stripControlChars(reason);

		// 1. Modify cache for immediate effect
		if (pendingReason.equals(apps.put(packageName, pendingReason))) return;	// Skip if no change

		// 2. Modify and commit persistent prefs.
		if (! prefs.edit().putString(packageName, pendingReason).commit() || ! reloadAndVerify())
			overwritePrefs();
	}

	private static String stripControlChars(final String text) {
		final StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i ++) {
			final char ch = text.charAt(i);
			if (ch >= ' ') builder.append(ch);
		}
		return builder.toString();
	}

	/**
	 * Returns false, writing nothing, when the package is not cached; a package filtered out at
	 * load time also returns false even if it is still in the file.
	 */
	public synchronized boolean removeApp(final String packageName) {
		// 1. Remove from cache for immediate effect
		if (apps.remove(packageName) == null) return false;		// Skip if no change

		// 2. Remove from persistent prefs.
		if (! prefs.edit().remove(packageName).commit() || ! reloadAndVerify())
			overwritePrefs();

		return true;
	}

	/** Reset state after commit successfully (done immediately after [prefs.edit().xxx.commit()]). */
	private boolean reloadAndVerify() {
		// Reload
		final SharedPreferences prefs = loadPrefs();
		// Only checks that each cached package is still present; different reasons or extra
		// packages in the file pass. E.g. cache {a, b} and reloaded {a} logs "2 => 1" and fails.
		final Map newApps = filterInstalled(new HashMap(prefs.getAll()));

		// Verify
		for (final String pkg : (Set<String>) apps.keySet())
			if (! newApps.containsKey(pkg)) {
				Log.w("GreenifiedApps", "Inconsistent commit: " + apps.size() + " => " + newApps.size());
				if (consistencyListener != null) consistencyListener.onInconsistent(apps, newApps);
				return false;
			}

		// The fields are swapped only after verification passes, so a failed check leaves the old
		// prefs and cache for overwritePrefs to write from.
		this.prefs = prefs;
		this.apps = newApps;
		return true;
	}

	/** Update persistent prefs altogether to ensure consistency */
	private void overwritePrefs() {
		Log.w("GreenifiedApps", "Overwrite: " + apps.keySet());
		// clear() followed by every cached entry replaces the whole file; apply() writes
		// asynchronously, so there is no success result to check.
		final SharedPreferences.Editor editor = prefs.edit().clear();
		for (final Map.Entry<String, String> entry : ((Set<Map.Entry>) apps.entrySet()))
			editor.putString(entry.getKey(), entry.getValue());
		editor.apply();
	}

	private final Context context;
	private SharedPreferences prefs;
	private Map apps;
	private ConsistencyListener consistencyListener;

	private static final String PREF_GREENIFIED_APPS = "greenfied_apps";
}
