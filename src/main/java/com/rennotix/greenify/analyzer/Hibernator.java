/*
 * Force-stops chosen packages, then checks which ones actually reached the stopped state,
 * recording successes in AppStateStore and returning the rest. Stopping first tries
 * ActivityManager.forceStopPackage through reflection and falls back to "am force-stop" shell
 * commands run through RootChecker. A SecurityException from the reflective call sets a static
 * flag, so later calls go straight to the shell path. Helpers decide which apps may be stopped
 * (system apps need a positive donation status and a system feature), build label strings, and
 * explain why running packages are held in the foreground.
 */
package com.rennotix.greenify.analyzer;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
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

/**
 * Hibernate target applications
 */
public class Hibernator {
	
	/**
	 * The force-stop result is ignored; success is judged per package by FLAG_STOPPED afterwards.
	 * Packages that are not installed or not eligible appear in neither outcome. Example: with [a,
	 * b] where only a stops, a is marked hibernated and [b] is returned; if all stop, an empty
	 * list is returned.
	 */
	public static Collection hibernate(final Context context, final Collection packages_to_hibernate) {
		forceStopAll(context, packages_to_hibernate);
		final PackageManager pm = context.getPackageManager();
		AppStateStore state_store = null;
		List failures = null;
		for (final String pkg: (Collection<String>) packages_to_hibernate) {
			final ApplicationInfo info;
			try {
				info = pm.getApplicationInfo(pkg, 0);
			} catch (final PackageManager.NameNotFoundException e) {
				continue;
			}
			
			if (! shouldHibernate(context, info, true)) continue;
			if (isHibernated(info)) {
				if (state_store == null) state_store = new AppStateStore(context);
				state_store.markHibernated(pkg);
				Log.i(TAG, pkg + " hibernated");
			}
			else {
				if (failures == null) failures = new ArrayList<>(packages_to_hibernate.size());
				failures.add(pkg);
			}
		}
		return failures == null ? Collections.emptyList() : failures;
	}
	
	private static boolean forceStopAll(final Context context, final Collection packages) {
		if (forceStopPackages(context, packages)) return true;
		else {
			// One command per package; success means execute returned non-null.
			final List commands = new ArrayList<>(packages.size());
			for (final Object pkg : packages) {
				commands.add("am force-stop " + pkg);
			}
			return RootChecker.RootStatus.execute(commands) != null;
		}
	}
	
	private static boolean forceStopPackages(final Context context, final Collection packages) {
		// Once forceStopBlocked is set it is never cleared, so the shell fallback is used for the
		// rest of the process.
		if (forceStopBlocked) return false;
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		try {
			final Method m_force_stop_package = ActivityManager.class.getMethod("forceStopPackage", String.class);
			// An exception partway through leaves the earlier packages already stopped, and the
			// shell fallback then stops the whole collection again.
			for (final Object pkg : packages)
				m_force_stop_package.invoke(am, pkg);
			return true;
		} catch (final InvocationTargetException e) {
			final Throwable target_exception = e.getTargetException();
			if (target_exception instanceof SecurityException) forceStopBlocked = true;
			else Log.w(TAG, "Failed perform hibernation", target_exception);
		} catch (final Exception e) {
			Log.e(TAG, "Failed perform hibernation", e);
		}
		return false;
	}
	
	public static String getAppLabel(final Context context, final String pkg) {
		return getAppLabels(context, Arrays.asList(pkg), ' ');
	}
	
	/**
	 * Each found label is prefixed with the delimiter, and substring(1) drops the first one:
	 * labels Foo and Bar with ',' build ",Foo,Bar", which is returned as "Foo,Bar". If no package
	 * resolves, the unknown-app string is returned.
	 */
	public static String getAppLabels(final Context context, final Collection packages, final char delimiter) {
		final StringBuilder builder = new StringBuilder();
		final PackageManager pm = context.getPackageManager();
		for (final Object pkg : packages) {
			final ApplicationInfo info;
			try {
				info = pm.getApplicationInfo((String) pkg, 0);
			} catch (final PackageManager.NameNotFoundException e) {
				continue;
			}
			builder.append(delimiter).append(info.loadLabel(pm));
		}
		return builder.length() == 0 ? context.getString(R.string.app_waker_unknown) : builder.substring(1);
	}
	
	/**
	 * Null or exempt packages are refused, and plain user apps are accepted. A system or
	 * updated-system app passes the gate when allow_system_app is true, it is outside
	 * "com.android.", or it is listed; it then also needs a positive cached donation status and
	 * the system-app feature. Example: "com.android.settings" with allow_system_app false fails
	 * the gate, while "com.android.chrome" passes it.
	 */
	public static boolean shouldHibernate(final Context context, final ApplicationInfo app, final boolean allow_system_app) {
		final String pkg = app.packageName;
		if (pkg == null || exemptPackages.contains(pkg)) return false;
		if ((app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) return true;
		if (allow_system_app || ! pkg.startsWith("com.android.") || allowedSystemApps.contains(pkg))
			if (DonationManager.getStatus(context, false) > 0 && supportsSystemApps(context)) return true;
		return false;
	}

	private static boolean supportsSystemApps(final Context context) {
		return context.getPackageManager().hasSystemFeature("com.rennotix.greenify.system_apps");
	}
	
	/**
	 * Mutates running_waker_packages: packages in processes of visible importance or higher are
	 * removed and mapped to a RunningProcessInfo, and then uninstalled or stopped packages are
	 * removed too. What remains is running packages with no foreground reason.
	 */
	public static Map findForegroundReasons(final Context context, final Collection running_waker_packages) {
		final Map reasons = new HashMap<>();
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List foreground_services = null;
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		list = list != null ? list : Collections.<ActivityManager.RunningAppProcessInfo>emptyList();
		for (final ActivityManager.RunningAppProcessInfo process: list) {
			// Lower importance values rank higher, so anything above IMPORTANCE_VISIBLE is
			// background and skipped.
			if (process.importance > RunningAppProcessInfo.IMPORTANCE_VISIBLE) continue;
			if (process.importance == RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) {
				// The running-service list is fetched once, only when the first perceptible
				// process is met, and a perceptible process counts only if its pid hosts a
				// foreground service.
				if (foreground_services == null) {
					final List<ActivityManager.RunningServiceInfo> found_services = am.getRunningServices(Integer.MAX_VALUE);
					foreground_services = new ArrayList<>(found_services.size());
					for (final ActivityManager.RunningServiceInfo service : found_services)
						if (service.foreground) foreground_services.add(service.pid);
				}
				if (! foreground_services.contains(process.pid)) continue;
			}

			// removeAll is true when at least one of the process's packages was in the collection;
			// entries are then made for every package of that process.
			if (! running_waker_packages.removeAll(Arrays.asList(process.pkgList))) continue;
			Log.i(TAG, "Postpone hibernation for (" + process.importance + ") " + Arrays.deepToString(process.pkgList));

			switch(process.importanceReasonCode) {
			case RunningAppProcessInfo.REASON_PROVIDER_IN_USE:
				Log.i(TAG, "  due to provider in use: " + process.importanceReasonComponent + " by " + process.importanceReasonPid);
				break;
			case RunningAppProcessInfo.REASON_SERVICE_IN_USE:
				Log.i(TAG, "  due to service in use: " + process.importanceReasonComponent + " by " + process.importanceReasonPid);
				break;
			default:
			}

			final String importance_cause = process.importanceReasonComponent == null ? null
					: process.importanceReasonComponent.getPackageName();
			for (final String package_name : process.pkgList) {
				final RunningProcessInfo reason = new RunningProcessInfo();
				reason.processName = process.processName;
				reason.importance = process.importance;

				// A package that owns the component causing the importance gets the reason-code
				// bits and the name of the process whose pid matches importanceReasonPid; other
				// packages in the process are marked as held by the causing package.
				if (package_name.equals(importance_cause)) {
					reason.providerInUse = (process.importanceReasonCode & RunningAppProcessInfo.REASON_PROVIDER_IN_USE) != 0;
					reason.serviceInUse = (process.importanceReasonCode & RunningAppProcessInfo.REASON_SERVICE_IN_USE) != 0;
					reason.reasonComponent = process.importanceReasonComponent;
					for (final ActivityManager.RunningAppProcessInfo iter: list)
						if (iter.pid == process.importanceReasonPid)
							reason.reasonProcessName = iter.processName;
				} else if (importance_cause != null) {
					reason.reasonFromOther = true;
					reason.reasonProcessName = importance_cause;
				}
				reasons.put(package_name, reason);
			}
		}
		final int size = running_waker_packages.size();
		if (size == 0) return reasons;

		// Drop the remaining packages that are stopped or no longer installed.
		{
			final PackageManager pm = context.getPackageManager();
			for (final Iterator iterator = running_waker_packages.iterator(); iterator.hasNext();) {
				final String pkg = (String) iterator.next();
				ApplicationInfo app;
				try {
					app = pm.getApplicationInfo(pkg, 0);
				} catch (PackageManager.NameNotFoundException e) {
					iterator.remove();
					continue;
				}
				// Packages without FLAG_STOPPED are still running and stay in the collection.
				if ((app.flags & ApplicationInfo.FLAG_STOPPED) == 0) continue;
				iterator.remove();
			}
		}
		return reasons;
	}

	public static boolean isHibernated(final ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

	public static class SyncServiceInfo {
		public PeriodicSync periodicSync;
		public ServiceInfo serviceInfo;
	}

	/**
	 * One entry of findForegroundReasons: the held process and its importance, plus the provider
	 * or service, component and process that keep it there when known.
	 */
	public static class RunningProcessInfo {
		public String processName;
		public int importance;
		public boolean providerInUse;
		public boolean serviceInUse;
		public boolean reasonFromOther;
		public ComponentName reasonComponent;
		public String reasonProcessName;
	}

	private static final String TAG = "Hyber";

	/**
	 * Consulted only by the gate in shouldHibernate.
	 */
	private static final List allowedSystemApps = Arrays.asList(
			"com.android.chrome", "com.android.gallery3d", "com.android.vending", "com.android.voicedialer");

	/**
	 * Always refused by shouldHibernate, so hibernate and its callers never stop them.
	 */
	private static final List exemptPackages = Arrays.asList(
			"android",
			"com.google.android.gsf",
			"com.rennotix.greenify",
			"com.rennotix.greenify.pro",	// Greenify PRO
			"de.robv.android.xposed.installer"
	);

	private static boolean forceStopBlocked;
}
