/*
 * Finds the package of the installed superuser manager and caches it for the process. It prefers
 * whichever package declares the superuser access permission and falls back to a fixed list of
 * known package names.
 */
package com.rennotix.greenify.analyzer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.rennotix.common.pm.InstallerChecker;

public class SuperUserPackages {

	public static final String[] knownSuPackages = { "com.baidu.easyroot", "com.kingroot.kinguser", "com.kingroot.RootManager",
				"com.bestqiang.su", "com.ifreesoft.ifreesu", "com.koushikdutta.superuser", "eu.chainfire.supersu.pro", "eu.chainfire.supersu",
				"com.noshufou.android.su.elite", "com.noshufou.android.su" };

	public static String getSuperUserPackage(final Context context) {
		if (cachedPackage == null) cachedPackage = findSuperUserPackage(context);
		// An empty string caches the not-found result so the lookup is not repeated, and callers
		// receive it as null.
		return cachedPackage.isEmpty() ? null : cachedPackage;
	}

	private static volatile String cachedPackage;

	private static String findSuperUserPackage(final Context context) {
		final PackageManager pm = context.getPackageManager();
		try {
			final PermissionInfo superuser_access_perm = pm.getPermissionInfo("android.permission.ACCESS_SUPERUSER", 0);
			return superuser_access_perm.packageName;
		} catch (final PackageManager.NameNotFoundException e) {
			// Permission not found, look for known packages.
			for (final String packageName : knownSuPackages) {
				// The first installed entry in array order wins.
				if (InstallerChecker.get(context).isInstalled(packageName))
					return packageName;
			}
		}
		return "";
	}
}
