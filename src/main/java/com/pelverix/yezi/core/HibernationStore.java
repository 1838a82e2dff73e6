/*
 * Records the latest hibernation state of each package as one comma-separated string in a
 * multi-process preferences file, overwriting any earlier record. The three record methods stamp
 * the current time in milliseconds, and getRecord splits the string back into a HibernationRecord.
 */
package com.pelverix.yezi.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.rennotix.common.content.SharedPrefsWrapper;

/** Remember the state of greenified packages for quick reference */
public class HibernationStore {

	public HibernationStore(final Context context) {
		prefs = SharedPrefsWrapper.wrap(context.getSharedPreferences(PREF_APP_STATES, Context.MODE_MULTI_PROCESS));
	}

	public void recordHibernated(final String packageName) {
		prefs.edit().putString(packageName, System.currentTimeMillis() + "," + HibernationState.Hibernated).apply();
	}

	public void recordHibernationFailed(final String packageName) {
		prefs.edit().putString(packageName, System.currentTimeMillis() + "," + HibernationState.HibernationFailed).apply();
	}

	public void recordWoken(final String packageName, final String type, final String component, final int pid, final int uid) {
		// The format is "millis,State", or for Woken "millis,Woken,pid,uid,type,component".
		// getRecord reads these by position.
		prefs.edit().putString(packageName, System.currentTimeMillis() + "," + HibernationState.Woken + "," + pid + "," + uid + "," + type + "," + component).apply();
	}

	/** Nullable */
	public HibernationRecord getRecord(final String packageName) {
		try {
			final String stateRecord = prefs.getString(packageName, null);
			if (stateRecord == null) return null;

			final String[] segments = stateRecord.split(",");
			final HibernationRecord record = new HibernationRecord();
			// E.g. "1000,Hibernated" gives timestamp 1000 and state Hibernated, leaving pid, uid,
			// type and component at their defaults; only Woken records carry the four extra
			// fields.
			record.timestamp = Long.parseLong(segments[0]);
			record.state = Enum.valueOf(HibernationState.class, segments[1]);
			if (record.state == HibernationState.Woken) {
				record.pid = Integer.parseInt(segments[2]);
				record.uid = Integer.parseInt(segments[3]);
				record.type = segments[4];
				record.component = ComponentName.unflattenFromString(segments[5]);
			}
			return record;
		} catch (final RuntimeException e) { /* Invalid persistent data */ }
		// Any parse failure, such as a non-numeric field, an unknown state name or too few
		// segments, yields null just like a missing record.
		return null;
	}

	public static final class HibernationRecord {
		long timestamp;
		HibernationState state;
		int uid;
		int pid;
		String type;
		ComponentName component;
	}

	private final SharedPreferences prefs;

	/**
	 * Unknown is never written by the record methods here.
	 */
	public enum HibernationState { Unknown, Hibernated, HibernationFailed, Woken }

	private static final String PREF_APP_STATES = "app_states";
}
