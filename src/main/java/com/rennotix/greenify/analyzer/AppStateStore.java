/*
 * Keeps, for each package, its last hibernation result or wake-up as one comma-joined string in a
 * preferences file opened with MODE_MULTI_PROCESS. getRecord parses that string back. Each mark
 * call replaces the package's previous value.
 */
package com.rennotix.greenify.analyzer;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.rennotix.common.content.SharedPrefsWrapper;

public class AppStateStore
{
	public enum AppState { Unknown, Hibernated, HibernationFailed, Woken }

	/**
	 * pid, uid, type and component are filled only for the Woken state. For other states they stay
	 * at 0 or null.
	 */
	public static final class AppStateRecord { long timestamp; AppState state; int uid; int pid; String type; ComponentName component; }

	public AppStateStore(final Context context)
	{
		prefs = SharedPrefsWrapper.wrap(context.getSharedPreferences("app_states", Context.MODE_MULTI_PROCESS));
	}

	public void markHibernated(final String packageName)
	{
		// apply() writes asynchronously. The stored value looks like "5000,Hibernated".
		prefs.edit().putString(packageName, System.currentTimeMillis() + "," + AppState.Hibernated).apply();
	}

	public void markHibernationFailed(final String packageName)
	{
		prefs.edit().putString(packageName, System.currentTimeMillis() + "," + AppState.HibernationFailed).apply();
	}

	public void markWoken(final String packageName, final String type, final String component, final int pid, final int uid)
	{
		// Stored as "timestamp,state". Only Woken adds ",pid,uid,type,component", and
		// getRecord parses that same order.
		prefs.edit().putString(packageName, System.currentTimeMillis() + "," + AppState.Woken + "," + pid + "," + uid + "," + type + "," + component).apply();
	}

	public AppStateRecord getRecord(final String packageName)
	{
		try
		{
			final String value = prefs.getString(packageName, null);
			if (value == null) return null;

			// For "5000,Woken,1234,10050,service,com.x/.Svc", this gives pid 1234, uid 10050, type
			// "service" and the component com.x/.Svc. Fields past index 5 are ignored.
			final String[] values = value.split(",");
			final AppStateRecord record = new AppStateRecord();
			record.timestamp = Long.parseLong(values[0]);
			record.state = Enum.valueOf(AppState.class, values[1]);
			if (record.state == AppState.Woken) {
				record.pid = Integer.parseInt(values[2]);
				record.uid = Integer.parseInt(values[3]);
				record.type = values[4];
				record.component = ComponentName.unflattenFromString(values[5]);
			}
			return record;

		} catch (final RuntimeException e) { return null; }
	}

	private final SharedPreferences prefs;
}
