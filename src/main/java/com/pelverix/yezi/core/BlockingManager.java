/*
 * Disables app components and remembers them in a private "blocked" preferences file, keyed by
 * package name with a set of class names. block and unblock first try PackageManager directly; on
 * SecurityException they fall back to root shell commands run through DisableTask or ReenableTask,
 * waiting up to 10 seconds and reporting failures to Analytics. The record changes only after the
 * component change succeeds, so isBlocked and getBlockedClasses reflect components this manager
 * disabled.
 */
package com.pelverix.yezi.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.pelverix.yezi.analytics.Analytics;
import com.pelverix.yezi.analytics.CategoriedActions;
import com.rennotix.common.content.SharedPrefsWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Internal blocking manager */
public class BlockingManager {

    public BlockingManager(final Context context) {
        this.context = context;
        this.prefs = SharedPrefsWrapper.wrap(context.getSharedPreferences("blocked", Context.MODE_PRIVATE));
    }

    /** Idempotent */
    public boolean block(final ComponentName component) {
        try {
            context.getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        } catch (final IllegalArgumentException e) { // Component not found
            return false;
        } catch (final SecurityException e) { // Not system app
            final String target = component.flattenToString();
            try {
                // get blocks this thread for up to 10 seconds; a null result is the root failure
                // case, while a timeout or other failure lands in the catch below.
                final List result = new DisableTask(this, target).execute().get(10, TimeUnit.SECONDS);
                if (result == null) {
                    new Analytics(context).sendAction(CategoriedActions.BlockingFailure.RootError, target, null);
                    return false;
                }
            } catch (final Exception e1) {
    			// The event value 10 marks a timeout, the seconds waited; other failures carry no
    			// value.
    			new Analytics(context).sendException(e1).sendEvent(CategoriedActions.BlockingFailure.class.getSimpleName(), e1.toString(), target, e1 instanceof TimeoutException ? 10L : null);
                return false;
            }
        }

        final Set<String> blockedClasses = prefs.getStringSet(component.getPackageName(), null);
        // The set returned by getStringSet must not be modified, so it is copied before the class
        // is added.
        final Set<String> modifiedSet = blockedClasses == null ? new HashSet<String>(1) : new HashSet<>(blockedClasses); // New set is required
        modifiedSet.add(component.getClassName());
        prefs.edit().putStringSet(component.getPackageName(), modifiedSet).apply();
        return true;
    }

    public Set getBlockedClasses(final String packageName) {
        return prefs.getStringSet(packageName, Collections.emptySet());
    }

    public boolean isBlocked(final String packageName) {
        // Any stored key counts, since unblock removes the key as a whole rather than emptying its
        // set.
        return prefs.contains(packageName);
    }

    public Set<String> unblock(final String packageName) {
        final Set<String> classes = prefs.getStringSet(packageName, null);
        if (classes == null) return null;
        boolean unblockByCommand = false;  // Fall back to root commands if not permitted
        try {
            final PackageManager pm = context.getPackageManager();
            for (final String clazz : classes) {
                final ComponentName component = new ComponentName(packageName, clazz);
                try {
                    pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
                } catch (final IllegalArgumentException e) {}	// Component not found, ignored
            }
        } catch (final SecurityException e) { // Not system app
            // A SecurityException on any component stops the loop, and the root path then
            // re-enables every recorded class, including ones already reset.
            unblockByCommand = true;
        }
        if (unblockByCommand) {
            final List<String> commands = new ArrayList<>(classes.size());
            // E.g. package "com.a" with class "com.a.S" gives "pm enable com.a/com.a.S".
            for (final String clazz : classes) commands.add("pm enable " + packageName + '/' + clazz);
            try {
                final List result = new ReenableTask(this, commands).execute().get(10, TimeUnit.SECONDS);
                if (result == null) {
                    new Analytics(context).sendAction(CategoriedActions.ReattachingFailure.RootError, packageName + '/' + classes.toString(), null);
                    return null;
                }
            } catch (final Exception e) {
    			new Analytics(context).sendException(e).sendEvent(CategoriedActions.ReattachingFailure.class.getSimpleName(),
                        e.toString(), packageName + '/' + classes.toString(), e instanceof TimeoutException ? 10L : null);
                return null;
            }
        }
        // Reached only on success; on failure the record stays and null is returned, so the
        // unblock can be tried again.
        prefs.edit().remove(packageName).apply();
        return classes;
    }

    private final SharedPreferences prefs;
    private final Context context;
}
