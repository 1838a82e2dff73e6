/*
 * Loads Patch subclasses into the system server process when Xposed reports the "android" package,
 * and lets them be toggled at run time. handleLoadPackage creates each patch, files it in the
 * patches map under its name and gives it the process class loader. It applies the patch only if
 * isPatchEnabled allows, and registers disabled and failed patches all the same. enablePatch and
 * disablePatch later look patches up in that map by name and switch the whole group under that
 * name. A group's enabled flags and unhooks lists are what keep the two methods consistent.
 */
package com.rennotix.xposed;

import android.app.AndroidAppHelper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class PatchModule implements IXposedHookLoadPackage {

    /**
     * patchClasses must hold Patch subclasses with a no-argument constructor; prefsName names the
     * preferences read by isPatchEnabled.
     */
    public PatchModule(@NonNull final Class[] patchClasses, @NonNull final String prefsName) {
        this.patchClasses = patchClasses;
        this.prefsName = prefsName;
    }

    /**
     * Returns false if no patch has this name. If apply() throws, the hooks it installed are
     * removed, the exception propagates and that patch stays disabled.
     */
    public boolean enablePatch(@NonNull final String name) {
        // Several patches can share a name, so one call switches every patch in that group.
        final Patch[] patches = this.patches.get(name);
        if (patches != null) {
            for (final Patch patch : patches)
                if (! patch.enabled) {
                    try {
                        // Takes the package from AndroidAppHelper, since no load parameter is
                        // available here.
                        patch.apply(AndroidAppHelper.currentPackageName());
                    } catch (final Throwable t) {
                        // Undoes this patch's partial hooks; earlier patches in the same group
                        // stay enabled.
                        for (final XC_MethodHook.Unhook unhook : patch.unhooks) unhook.unhook();
                        patch.unhooks.clear();
                        throw t;
                    }
                    patch.enabled = true;
                }
            // Returns true even when every patch in the group was already on.
            return true;
        }
        return false;
    }

    public boolean disablePatch(@NonNull final String name) {
        final Patch[] patches = this.patches.get(name);
        if (patches != null) {
            for (final Patch patch : patches)
                if (patch.enabled) {
                    // Each patch is marked off before its hooks are removed.
                    patch.enabled = false;
					for (final XC_MethodHook.Unhook unhook : patch.unhooks)
						unhook.unhook();
					patch.unhooks.clear();
                }
            return true;
        }
        return false;
    }

    @NonNull
    public Map<String, Patch[]> getPatches() {
        // Returns the live map, so any change to it also changes what enablePatch and disablePatch
        // see.
        return this.patches;
    }

    @Override
    public final void handleLoadPackage(final XC_LoadPackage.LoadPackageParam lpparam) {
        // Every other package is ignored, so patches only load in the system server.
        if (lpparam.packageName.equals("android")) {
            for (final Class patchClass : patchClasses) {
				if (! Patch.class.isAssignableFrom(patchClass))
					throw new IllegalArgumentException("Not a patch class: " + patchClass);
                final Patch patch;
                try {
                    // A class that cannot be instantiated is logged and skipped rather than
                    // stopping the other patches.
                    patch = (Patch) patchClass.newInstance();
                } catch (final Throwable t) {
                    Log.w("XposedModule", "Failed to load patch: " + patchClass);
                    continue;
                }
                final String name = patch.getName();
                if (TextUtils.isEmpty(name))
                    throw new IllegalArgumentException("Patch without valid name: " + patchClass);
                Patch[] patches = this.patches.get(name);
                // Grows the group array by one. For example, a second patch named "x" turns [p1]
                // into [p1, p2].
                patches = Arrays.copyOf(patches != null ? patches : new Patch[0], patches != null ? patches.length + 1 : 1);
                patches[patches.length - 1] = patch;
                this.patches.put(name, patches);
                // Set before apply so findMethod resolves target classes in this process.
                patch.classLoader = lpparam.classLoader;

                // Skipped patches stay registered, so enablePatch can apply them later.
                if (! isPatchEnabled(name)) {
                    Log.d("XposedModule", "Skip disabled patch: " + name);
                    continue;
                }
                Log.i("XposedModule", "Applying patch: " + name);
                try {
                    patch.apply(lpparam.packageName);
                    // Counters and lastError are only updated on this load path; enablePatch does
                    // not touch them.
                    ++ patch.successCount;
                    patch.enabled = true;
                } catch (final Throwable t) {
                    Log.w("XposedModule", "...failed due to: " + t);
                    ++ patch.failureCount;
                    patch.lastError = t;
                    // The hooks installed before the failure go, as the patch stays disabled.
                    for (final XC_MethodHook.Unhook unhook : patch.unhooks) unhook.unhook();
                    patch.unhooks.clear();
                }
            }
        }
    }

    boolean isPatchEnabled(@NonNull final String name) {
        if (prefs == null) prefs = new XSharedPreferences(prefsName);
        // A name starting with '.' is always enabled; any other name needs a true preference,
        // defaulting to false. An empty name would throw here, but handleLoadPackage rejects empty
        // names first.
        return name.charAt(0) == '.' || prefs.getBoolean(name, false);
    }

    private final Map<String, Patch[]> patches = new HashMap<>();
    private final Class[] patchClasses;
    private final String prefsName;
    private XSharedPreferences prefs;
}
