/*
 * Tracks the packages chosen for hibernation with their labels, in a multi-process preferences
 * file mirrored by an in-memory map. At construction and on each reload, the map drops non-string
 * values, packages that aren't installed and those Hibernator.shouldHibernate rejects, while the
 * file keeps them. add and remove commit synchronously, reopen the file and check that every
 * in-memory package is still there. If the commit fails or a package is missing, the listener is
 * told and the whole file is rewritten from memory.
 */
package com.rennotix.greenify.analyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.rennotix.common.content.SharedPrefsWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GreenifiedApps {

    public GreenifiedApps(final Context context) {
        this.context = context;
        prefs = openPrefs();
        // getAll() returns a map that must not be modified, so it is copied before being filtered.
        apps = filterInstalled(new HashMap(prefs.getAll()));
    }

    private SharedPreferences openPrefs() {
        return SharedPrefsWrapper.wrap(context.getSharedPreferences("greenfied_apps", Context.MODE_MULTI_PROCESS));
    }

    /**
     * Filters the given map in place and returns that same map.
     */
    private Map filterInstalled(final Map apps) {
        final PackageManager pm = context.getPackageManager();
        for (final Iterator<Map.Entry<String, Object>> it = apps.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<String, Object> entry = it.next();
            if (!(entry.getValue() instanceof String)) { it.remove(); continue; }
            try {
                final ApplicationInfo app = pm.getApplicationInfo(entry.getKey(), 0);
                if (!Hibernator.shouldHibernate(context, app, true)) it.remove();
            } catch (final PackageManager.NameNotFoundException e) { it.remove(); }
        }
        return apps;
    }

    public void addListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void setChangeListener(final GreenifiedAppsListener listener) {
        changeListener = listener;
    }

    /**
     * These are live views of the current map. A successful add or remove replaces the map after a
     * reload, so views held from earlier do not see later changes.
     */
    public Set<String> getPackageNames() {
        return apps.keySet();
    }

    public Set<Map.Entry<String, String>> getEntries() {
        return apps.entrySet();
    }

    public int size() {
        return apps.size();
    }

    public boolean isEmpty() {
        return apps.isEmpty();
    }

    public boolean contains(final String pkg) {
        return apps.containsKey(pkg);
    }

    /**
     * Package names containing chars below U+0020 are rejected. The label is kept in memory and
     * in preferences without them, and preferences are written only when it differs from the
     * stored one.
     */
    public synchronized void add(final String pkg, final String label) {
        if (TextUtils.isEmpty(pkg))
            throw new IllegalArgumentException(pkg + "=" + label);
        if (!pkg.equals(stripControlChars(pkg))) throw new IllegalArgumentException("Invalid package name: " + pkg);

        final String label_stripped = stripControlChars(label);
        // old_value is null for a new package, which forces a write. A label "Foo\n" is stored as
        // "Foo", and adding it again writes nothing.
        final Object old_value = apps.put(pkg, label_stripped);
        if (!label_stripped.equals(old_value)) {
            // commit() writes synchronously and returns false if the write fails, so failure can
            // be handled here before returning.
            if (!prefs.edit().putString(pkg, label_stripped).commit() || !reloadAndVerify()) overwrite();
        }
    }

    /**
     * Drops every char below U+0020, such as tab and newline. Other characters keep their order.
     */
    private static String stripControlChars(final String s) {
        final StringBuilder builder = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            final char c = s.charAt(i);
            if (c >= ' ') builder.append(c);
        }
        return builder.toString();
    }

    public synchronized boolean remove(final String pkg) {
        // An untracked package returns false and writes nothing.
        if (apps.remove(pkg) == null) return false;
        if (!prefs.edit().remove(pkg).commit() || !reloadAndVerify()) overwrite();
        return true;
    }

    /**
     * Only in-memory packages are checked. Extra entries in the file, such as ones written by
     * another process, are accepted and become part of the new map.
     */
    private boolean reloadAndVerify() {
        final SharedPreferences prefs = openPrefs();
        final Map new_apps = filterInstalled(new HashMap<String, Object>(prefs.getAll()));
        // A package uninstalled since the last load is also filtered out of new_apps, and that
        // fails this check as well.
        for (final String pkg : (Set<String>) apps.keySet()) if (!new_apps.containsKey(pkg)) {    // Entry missing after reload
            Log.w("GreenifiedApps", "Inconsistent commit: " + apps.size() + " => " + new_apps.size());
            if (changeListener != null) changeListener.onInconsistent(apps, new_apps);
            return false;
        }
        this.prefs = prefs;
        apps = new_apps;
        return true;
    }

    /**
     * Clears the file and writes only the in-memory entries. File entries that were filtered out
     * of memory are lost, and apply() finishes the write asynchronously.
     */
    private void overwrite() {
        Log.w("GreenifiedApps", "Overwrite: " + apps.keySet());
        final SharedPreferences.Editor editor = prefs.edit().clear();
        for (final Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) apps.entrySet()) editor.putString(entry.getKey(), entry.getValue());
        editor.apply();
    }

    private final Context context;
    private SharedPreferences prefs;
    private Map apps;

    private GreenifiedAppsListener changeListener;

    public interface GreenifiedAppsListener { void onInconsistent(Map apps_before, Map apps_after); }
}
