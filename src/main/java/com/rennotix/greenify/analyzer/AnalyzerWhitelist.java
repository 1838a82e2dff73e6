/*
 * Decides whether a key, or items under a key, are whitelisted by combining per-key string sets
 * stored in a private preferences file with a fixed key array given at construction. A key in that
 * array passes for any items. Otherwise each item must be in the key's stored set, which the add
 * methods merge into and removeKey drops.
 */
package com.rennotix.greenify.analyzer;

import android.content.Context;
import android.content.SharedPreferences;

import com.rennotix.common.content.SharedPrefsWrapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Whitelist for analyzer, kept in preferences plus a fixed list of whitelisted keys */
public class AnalyzerWhitelist {

	public AnalyzerWhitelist(final Context context, final String[] whitelist) {
		prefs = SharedPrefsWrapper.wrap(
				context.getSharedPreferences("analyzer-whitelist", Context.MODE_PRIVATE));
		this.whitelist = Arrays.asList(whitelist);
	}

	/** Check key & values for items in whitelist, return true if all items are in whitelist. */
	public boolean isWhitelistedAll(final String key, final Collection items_to_check) {
		final Set<String> in_whitelist = prefs.getStringSet(key, null);
		// Without a stored set, only the fixed array decides. An empty item collection passes
		// whenever a set exists, because containsAll of nothing is true.
		return (in_whitelist != null && in_whitelist.containsAll(items_to_check)) || whitelist.contains(key);
	}

	public boolean isWhitelisted(final String key, final String item) {
		final Set<String> in_whitelist = prefs.getStringSet(key, null);
		return (in_whitelist != null && in_whitelist.contains(item)) || whitelist.contains(key);
	}
	
	public void removeKey(final String key) {
		prefs.edit().remove(key).apply();
	}

	/** Mark multiple items as in whitelist */
	public void addAllToSet(final String key, final Collection items_to_mark) {
		Set<String> in_whitelist = prefs.getStringSet(key, null);
		// The stored set is copied because the set returned by getStringSet must not be modified
		// in place; when nothing is stored yet, the new set is sized to the incoming items.
		in_whitelist = in_whitelist == null ? new HashSet<String>(items_to_mark.size()) : new HashSet<>(in_whitelist);
		in_whitelist.addAll(items_to_mark);
		prefs.edit().putStringSet(key, in_whitelist).apply();
	}

	public void addToSet(final String key, final String item) {
		Set<String> in_whitelist = prefs.getStringSet(key, null);
		in_whitelist = in_whitelist == null ? new HashSet<String>(1) : new HashSet<>(in_whitelist);
		in_whitelist.add(item);
		prefs.edit().putStringSet(key, in_whitelist).apply();
	}

	private final SharedPreferences prefs;
	private final List whitelist;
}
