/*
 * Finds the package of an installed superuser app and caches the answer in a static field for the
 * life of the process. A package that declares the ACCESS_SUPERUSER permission wins; otherwise the
 * first installed package in a fixed list is taken.
 */
package com.pelverix.yezi.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;

import com.rennotix.common.pm.InstallerChecker;

public class SuperuserFinder {
    
    private static volatile String cachedPackage;

    /**
     * Checked in array order, so an earlier entry wins when several are installed.
     */
    public static final String[] knownSuperuserPackages = { "com.baidu.easyroot", 
            "com.kingroot.kinguser", "com.kingroot.RootManager", "com.bestqiang.su", 
			"com.ifreesoft.ifreesu", "com.koushikdutta.superuser", 
            "eu.chainfire.supersu.pro", "eu.chainfire.supersu",
            "com.noshufou.android.su.elite", "com.noshufou.android.su" };

    public static String getSuperuserPackage(final Context context) {
        // The lookup runs once per process, so a later install or removal of a superuser app is
        // not seen.
        if (cachedPackage == null) cachedPackage = findSuperuserPackage(context);
        return cachedPackage.isEmpty() ? null : cachedPackage;
    }

    private static String findSuperuserPackage(final Context context) {
        final PackageManager pm = context.getPackageManager();
        try {
            final PermissionInfo info = pm.getPermissionInfo("android.permission.ACCESS_SUPERUSER", 0);
            return info.packageName;
        } catch (final NameNotFoundException e) {        // Permission not declared, look for known superuser apps
            for (final String pkg : knownSuperuserPackages)
                if (InstallerChecker.get(context).isInstalled(pkg))
                    return pkg;
            return "";  // Empty means none found, so the result is still cached
        }
    }
}
