/*
 * Each typed getter calls the wrapped preferences inside a try and returns the caller's default on
 * ClassCastException. getAll, contains, edit and the listener methods pass straight through, so
 * writes made through edit() reach the wrapped store unchanged and only reads are guarded.
 */
package com.rennotix.common.content;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * Keeps a corrupt preferences file, whose value under a key is of another type than asked, from
 * crashing callers: such a value reads as the default. Everything else goes to the wrapped one.
 */
public class SharedPrefsWrapper implements SharedPreferences {

	/**
	 * Creates a new wrapper on each call; wrapping an already wrapped instance adds one more
	 * layer.
	 */
	public static SharedPreferences wrap(final SharedPreferences prefs) {
		return new SharedPrefsWrapper(prefs);
	}

	private SharedPrefsWrapper(final SharedPreferences prefs) { this.prefs = prefs; }

	/**
	 * Example: if key holds an int, the wrapped getString throws ClassCastException and defValue
	 * comes back; a missing key also yields defValue through the wrapped call.
	 */
	@Override public String getString(final String key, final String defValue) {
		try { return prefs.getString(key, defValue); } catch (final ClassCastException e) { return defValue; }
	}

	@Override public Set<String> getStringSet(final String key, final Set<String> defValues) {
		try { return prefs.getStringSet(key, defValues); } catch (final ClassCastException e) { return defValues; }
	}

	@Override public int getInt(final String key, final int defValue) {
		try { return prefs.getInt(key, defValue); } catch (final ClassCastException e) { return defValue; }
	}

	@Override public long getLong(final String key, final long defValue) {
		try { return prefs.getLong(key, defValue); } catch (final ClassCastException e) { return defValue; }
	}

	@Override public float getFloat(final String key, final float defValue) {
		try { return prefs.getFloat(key, defValue); } catch (final ClassCastException e) { return defValue; }
	}

	@Override public boolean getBoolean(final String key, final boolean defValue) {
		try { return prefs.getBoolean(key, defValue); } catch (final ClassCastException e) { return defValue; }
	}

	/**
	 * getAll hands back values of any type, so callers that cast its entries get no protection
	 * here.
	 */
	@Override public Map<String, ?> getAll() { return prefs.getAll(); }
	@Override public boolean contains(final String key) { return prefs.contains(key); }
	@Override public Editor edit() { return prefs.edit(); }

	@Override public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Set once in the constructor with no null check, so wrap(null) fails on first use.
	 */
	private final SharedPreferences prefs;
}
