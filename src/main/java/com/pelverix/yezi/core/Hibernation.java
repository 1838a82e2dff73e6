/*
 * Force-stops packages, then sorts them by Android's stopped flag: stopped ones are recorded in a
 * HibernationStore and the rest are returned. The force stop first tries the hidden
 * ActivityManager method through reflection and falls back to "am force-stop" shell commands
 * through RootChecker. Candidacy excludes a fixed protected list; for system apps it also depends
 * on the cached donation status and a system feature. getPostponementReasons looks at running
 * processes to decide which packages should wait, and records why for each.
 */
package com.pelverix.yezi.core;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import com.pelverix.yezi.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import superuser.shell.RootChecker;

public class Hibernation {

	/**
	 * Set once the reflective call throws SecurityException; from then on, for the life of the
	 * process, calls go straight to the shell fallback.
	 */
	private static boolean forceStopUnsupported;

	/**
	 * Returns the candidates that are still not stopped after the force stop. Packages that are
	 * not installed or not candidates are left out, and stopped ones are recorded instead. An
	 * empty result is an immutable empty list.
	 */
	public static Collection hibernatePackages(final Context context, final Collection pkgs) {
		// The return value is ignored; the stopped flag read afterwards decides success for each
		// package.
		forceStopPackages(context, pkgs);

		final PackageManager pm = context.getPackageManager();
		ArrayList ret = null;
		HibernationStore store = null;
		for (final String pkg : (Collection<String>) pkgs) {
			final ApplicationInfo app;
			try {
				app = pm.getApplicationInfo(pkg, 0);
			} catch(final PackageManager.NameNotFoundException e) {
				continue;
			}
			// Passes enabled_only=true, so the com.android.* rule in isHibernationCandidate does
			// not apply here.
			if(! isHibernationCandidate(context, app, true)) continue;
			if(isHibernated(app)) {	// Hibernation is successfully
				if(store == null) store = new HibernationStore(context);
				store.recordHibernated(pkg);
				Log.i("Hyber", pkg +" hibernated");
			} else {
				// The store and the result list are created only when first needed.
				if(ret == null) ret = new ArrayList(pkgs.size());
				ret.add(pkg);
			}
		}
		return ret == null ? Collections.emptyList() : ret;
	}

	private static boolean forceStopPackages(final Context context, final Collection pkgs) {
		if(tryForceStop(context, pkgs)) return true;

		// Try by force-stop command.
		final ArrayList<String> commands = new ArrayList<String>(pkgs.size());
		for(final Object pkg : pkgs) {
			commands.add("am force-stop " + pkg);
		}
		// One command per package, for example "am force-stop com.example.app". Success means the
		// shell runner returned a non-null result.
		return RootChecker.RootStatus.execute(commands) != null;
	}

	@SuppressWarnings("JavaReflectionMemberAccess")
	static private boolean tryForceStop(final Context context, final Collection pkgs) {
		if (forceStopUnsupported) return false;
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		try {
			// If the method is missing, NoSuchMethodException is caught by the general handler
			// below, so the shell fallback runs.
			final Method m_stop = ActivityManager.class.getMethod("forceStopPackage", String.class);
			// If a call fails partway through the loop, the earlier packages are already stopped
			// and the whole batch is still sent to the shell.
			for(final Object pkg : pkgs) m_stop.invoke(am, pkg);
			return true;
		} catch (final InvocationTargetException e) {
			final Throwable cause = e.getTargetException();
			// Only a SecurityException marks the method unsupported; other failures are logged and
			// the method is tried again next time.
			if(cause instanceof SecurityException) forceStopUnsupported = true;
			else Log.w("Hyber", "Failed perform hibernation", cause);
		} catch (final Exception e) {
			Log.e("Hyber", "Failed perform hibernation", e);
		}
		return false;
	}

	public static String getAppLabel(final Context context, final String pkg) {
		return joinAppLabels(context, Arrays.asList(pkg), ' ');
	}

	public static String joinAppLabels(final Context context, final Collection pkgs, final char delim) {
		final StringBuilder joined = new StringBuilder();
		final PackageManager pm = context.getPackageManager();
		for(final Object pkg : pkgs) {
			final ApplicationInfo info;
			try {
				info = pm.getApplicationInfo((String) pkg, 0);
			} catch (final PackageManager.NameNotFoundException e) {
				continue;	// may have been uninstalled
			}
			// The delimiter goes before every label and the first character is dropped at the end.
			// For example, labels A and B with ',' build ",A,B", which becomes "A,B".
			joined.append(delim).append(info.loadLabel(pm));
		}
		// When every package is missing, the unknown-app string from resources is returned.
		return joined.length() == 0 ? context.getString(R.string.app_waker_unknown) : joined.substring(1);
	}

	public static boolean isHibernationCandidate(final Context context, final ApplicationInfo app, final boolean enabled_only) {
		final String pkg = app.packageName;
		if (pkg == null || protectedPackages.contains(pkg)) return false;
		// Updated system apps are treated the same as system apps.
		if ((app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
			if (! enabled_only && pkg.startsWith("com.android.") && !systemAppAllowlist.contains(pkg)) return false;		// Exclude potentially unsafe package.
			// Any system app also needs a positive status (the cached value) and the system-apps
			// feature.
			if (DonationManager.getStatus(context, false) <= 0) return false;     // Paid feature
			return hasSystemAppsFeature(context);
		}
		return true;
	}

	public static boolean isHibernated(final ApplicationInfo app) {
		return (app.flags & ApplicationInfo.FLAG_STOPPED) != 0;
	}

	private static boolean hasSystemAppsFeature(final Context context) {
		return context.getPackageManager().hasSystemFeature("com.pelverix.yezi.system_apps");
	}

	/**
	 * Returns a map from package to ProcessStatus for packages in processes whose importance value
	 * is at most visible. Those packages are removed from running_pkgs, which must be mutable.
	 * running_pkgs is then pruned of stopped or uninstalled packages, so it ends up holding
	 * packages that are still running but not postponed.
	 */
	public static Map getPostponementReasons(final Context context, final Collection running_pkgs) {
		final Map running_exceptions = new HashMap();

		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) processes = Collections.emptyList();

		List<Integer> pids_in_foreground = null;

		for (final ActivityManager.RunningAppProcessInfo process : processes) {
			// Lower importance values are more important; any process ranked after visible is
			// skipped.
			if (process.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) continue;
			if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) {
				// Check if the service in the process is currently running in foreground?
				if (pids_in_foreground == null) {
					final List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
					pids_in_foreground = new ArrayList<Integer>(services.size());
					for (final ActivityManager.RunningServiceInfo service : services) {
						if (service.foreground) pids_in_foreground.add(service.pid);
					}
				}
				if (! pids_in_foreground.contains(process.pid)) continue;   // Not in foreground, thus should proceed the hibernation.
			}
			// removeAll is true when at least one of the process's packages was in running_pkgs.
			// Every package in that process still gets a status entry below, including ones the
			// caller did not pass.
			if (! running_pkgs.removeAll(Arrays.asList(process.pkgList))) continue;
			Log.i("Hyber", "Postpone hibernation for (" + process.importance + ") " + Arrays.deepToString(process.pkgList));
			switch (process.importanceReasonCode) {
			case ActivityManager.RunningAppProcessInfo.REASON_PROVIDER_IN_USE:
				Log.i("Hyber", "  due to provider in use: " + process.importanceReasonComponent + " by " + process.importanceReasonPid);
				break;
			case ActivityManager.RunningAppProcessInfo.REASON_SERVICE_IN_USE:
				Log.i("Hyber", "  due to service in use: " + process.importanceReasonComponent + " by " + process.importanceReasonPid);
				break;
			default:
				break;
			}
			final String importance_reason_pkg =
					process.importanceReasonComponent == null ? null : process.importanceReasonComponent.getPackageName();
			for (final String pkg : process.pkgList) {
				final ProcessStatus status = new ProcessStatus();
				status.processName = process.processName;
				status.importance = process.importance;
				// Provider and service flags are bit tests on the reason code. reasonProcess is
				// the name of the process whose pid matches the reason pid; the last match wins,
				// and it stays null if none is found.
				if (pkg.equals(importance_reason_pkg)) {
					status.providerInUse = (process.importanceReasonCode & ActivityManager.RunningAppProcessInfo.REASON_PROVIDER_IN_USE) != 0;
					status.serviceInUse = (process.importanceReasonCode & ActivityManager.RunningAppProcessInfo.REASON_SERVICE_IN_USE) != 0;
					status.reasonComponent = process.importanceReasonComponent;
					for (final ActivityManager.RunningAppProcessInfo info : processes)
						if (info.pid == process.importanceReasonPid) status.reasonProcess = info.processName;
				} else if (importance_reason_pkg != null) {
					// Here reasonProcess holds the other package's name rather than a process
					// name.
					status.viaOtherPackage = true;
					status.reasonProcess = importance_reason_pkg;
				}
				running_exceptions.put(pkg, status);
			}
		}

		// Drop packages that are already stopped or no longer installed
		if (! running_pkgs.isEmpty()) {
			final PackageManager pm = context.getPackageManager();
			for (final Iterator it = running_pkgs.iterator(); it.hasNext();) {
				final String running_pkg = (String) it.next();
				try {
					// Packages that are not stopped stay in the list; stopped packages, and
					// missing ones through the exception path, fall through to removal.
					if ((pm.getApplicationInfo(running_pkg, 0).flags & ApplicationInfo.FLAG_STOPPED) == 0) continue;
				} catch (final PackageManager.NameNotFoundException ignored) {}
				it.remove();
			}
		}

		return running_exceptions;
	}

	private static final List protectedPackages = Arrays.asList(
			"android",
			"com.pelverix.yezi",
			"com.pelverix.yezi.pro",
			"com.google.android.gsf",
			"de.robv.android.xposed.installer");
	/**
	 * Checked only when enabled_only is false.
	 */
	private static final List systemAppAllowlist = Arrays.asList(
			"com.android.chrome",
			"com.android.gallery3d",
			"com.android.vending",
			"com.android.voicedialer"
	);

	public static class ProcessStatus {
		public String processName;
		public int importance;
		public boolean providerInUse;
		public boolean serviceInUse;
		public ComponentName reasonComponent;
		public String reasonProcess;
		public boolean viaOtherPackage;        // If true, the importance reason component belongs to another package
	}

	public static class SyncServiceInfo {
		public ServiceInfo serviceInfo;
		public PeriodicSync periodicSync;
	}
}
