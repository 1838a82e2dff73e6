/*
 * Disables app components and keeps, per package, the set of disabled class names in private
 * preferences so that unblock can re-enable them together. The PackageManager API is tried first.
 * When it throws SecurityException, "pm disable" or "pm enable" runs through a root shell on a
 * background task, and the caller waits up to 10 seconds. Root-path failures are reported to
 * analytics, and the stored set is left unchanged.
 */
package com.rennotix.greenify.analyzer;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.rennotix.common.content.SharedPrefsWrapper;
import com.pelverix.yezi.analytics.Analytics;
import com.pelverix.yezi.analytics.CategoriedActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BlockedComponents {

	public BlockedComponents(final Context context) {
		this.context = context;
		prefs = SharedPrefsWrapper.wrap(context.getSharedPreferences("blocked", Context.MODE_PRIVATE));
	}

	/**
	 * Returns an empty set for a package with nothing recorded.
	 */
	public Set<String> getBlockedClasses(final String package_name) {
		return prefs.getStringSet(package_name, Collections.<String> emptySet());
	}

	/**
	 * True while the package has a stored entry, which block creates and unblock removes.
	 */
	public boolean isBlocked(final String pkg) {
		return prefs.contains(pkg);
	}

	/**
	 * Returns false for an unknown component, a null root-shell result, a timeout or any other
	 * exception. The class name is recorded only after the component was disabled.
	 */
	public boolean block(final ComponentName component) {
		try
		{
			context.getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

		} catch (final IllegalArgumentException e) { return false; }
		catch (final SecurityException e) {	// Fallback to root way
			final String component_ser = component.flattenToString();
			try {
				// get() blocks the calling thread until the shell returns or 10 seconds pass. A
				// null output counts as a root failure.
				final List<String> output = new DisableComponentTask(this, component_ser).execute().get(10, TimeUnit.SECONDS);
				if (output == null) {
					new Analytics(context).sendAction(CategoriedActions.BlockingFailure.RootError, component_ser, null);
					return false;
				}
			} catch (final Exception exc) {
				// Timeout events carry the value 10, the number of seconds waited. Other
				// exceptions carry none.
				new Analytics(context).sendException(exc).sendEvent(CategoriedActions.BlockingFailure.class.getSimpleName(), exc.toString(), component_ser, exc instanceof TimeoutException ? Long.valueOf(10L) : null);
				return false; }
		}

		final String classname = component.getClassName();
		// The stored set is copied before adding, because sets returned by getStringSet must not
		// be modified in place.
		final Set<String> blocked = prefs.getStringSet(component.getPackageName(), null);
		final Set<String> classes;
		if (blocked == null) classes = new HashSet<String>(1);
		else classes = new HashSet<String>(blocked);
		classes.add(classname);
		prefs.edit().putStringSet(component.getPackageName(), classes).apply();
		return true;
	}

	/**
	 * Re-enables every stored class of the package, then removes the record and returns the
	 * classes. Returns null when nothing is stored or the root path fails, and then the record
	 * stays so the call can be retried.
	 */
	public Set<String> unblock(final String pkg) {
		final Set<String> blocked = prefs.getStringSet(pkg, null);
		if (blocked != null) {
			try {
				final PackageManager pm = context.getPackageManager();
				for (final String classname : blocked) {
					final ComponentName component = new ComponentName(pkg, classname);
					try
					{
						pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
					} catch (final IllegalArgumentException e)	{ }
				}
			} catch (final SecurityException e) {
				// Each command looks like "pm enable com.x/com.x.Receiver".
				final List<String> commands = new ArrayList<String>(blocked.size());
				for (final String classname : blocked)
					commands.add("pm enable " + pkg + "/" + classname);
				try {
					final List<String> output = new EnableComponentTask(this, commands).execute().get(10, TimeUnit.SECONDS);
					if (output == null) {
						new Analytics(context).sendAction(CategoriedActions.ReattachingFailure.RootError, pkg + "/" + blocked.toString(), null);
						return null;
					}
				} catch (final Exception exc) {
					new Analytics(context).sendException(exc).sendEvent(CategoriedActions.ReattachingFailure.class.getSimpleName(), exc.toString(), pkg + "/" + blocked.toString(), exc instanceof TimeoutException ? Long.valueOf(10L) : null);
					return null; }
			}
			prefs.edit().remove(pkg).apply();
			return blocked;
		}
		return null;
	}

	private final Context context;
	private final SharedPreferences prefs;
}
