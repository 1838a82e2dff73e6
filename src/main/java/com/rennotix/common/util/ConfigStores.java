package com.rennotix.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Persistent named flags, kept in the "flags" preferences file. */
public final class ConfigStores {

	public static ConfigStore get(final Context context) {
		return new ConfigStore(context.getSharedPreferences("flags", Context.MODE_PRIVATE));
	}

	/** The set of flags: each one is either set or not. */
	public static final class ConfigStore {

		ConfigStore(final SharedPreferences prefs) { this.prefs = prefs; }

		public boolean has(final String key) {
			return prefs.getBoolean(key, false);
		}

		public void set(final String key) {
			prefs.edit().putBoolean(key, true).apply();
		}

		public void remove(final String key) {
			prefs.edit().remove(key).apply();
		}

		/** True only the first time it is asked for the key, which it then records. */
		public boolean isFirstTime(final String key) {
			if (has(key)) return false;
			set(key);
			return true;
		}

		private final SharedPreferences prefs;
	}

	private ConfigStores() {}
}
