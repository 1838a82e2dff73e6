/*
 * Keeps per-analyzer whitelists. Analyzer ids given at construction count as fully whitelisted,
 * and any other entries are string sets stored per id in the private "analyzer-whitelist"
 * preferences file.
 */
package com.pelverix.yezi.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.rennotix.common.content.SharedPrefsWrapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnalyzerWhitelist {
    
    /**
     * Ids in this list pass both isWhitelisted checks, whatever items are asked about.
     */
    private final List whitelist;
    private final SharedPreferences prefs;

    public AnalyzerWhitelist(final Context context, final String[] whitelist) {
        prefs = SharedPrefsWrapper.wrap(context.getSharedPreferences("analyzer-whitelist", Context.MODE_PRIVATE));
        this.whitelist = Arrays.asList(whitelist);
    }

    public boolean isWhitelisted(final String analyzerId, final Collection strings) {
        final Set<String> stringSet = prefs.getStringSet(analyzerId, null);
        // A stored set passes only if it holds every given string, so an empty collection passes
        // whenever any set is stored for the id.
        return stringSet != null && stringSet.containsAll(strings) || whitelist.contains(analyzerId);
    }

    public boolean isWhitelisted(final String analyzerId, final String item) {
        final Set stringSet = prefs.getStringSet(analyzerId, null);
        return stringSet != null && stringSet.contains(item) || whitelist.contains(analyzerId);
    }

    public void removeFromWhitelist(final String analyzerId) {
        // Removes only the stored items, so an id in the fixed list stays whitelisted.
        prefs.edit().remove(analyzerId).apply();
    }

    public void addAllToWhitelist(final String analyzerId, final Collection strings) {
        final Set<String> stringSet = prefs.getStringSet(analyzerId, null);
        // The stored set is copied because a set returned by SharedPreferences must not be
        // modified; the merged copy then replaces it.
        final Set<String> newStringSet = stringSet == null ? new HashSet(strings.size()) : new HashSet<>(stringSet);
        newStringSet.addAll(strings);
        prefs.edit().putStringSet(analyzerId, newStringSet).apply();
    }

    public void addToWhitelist(final String analyzerId, final String item) {
        final Set<String> stringSet = prefs.getStringSet(analyzerId, null);
        final Set<String> newStringSet = stringSet == null ? new HashSet<String>(1) : new HashSet<>(stringSet);
        newStringSet.add(item);
        prefs.edit().putStringSet(analyzerId, newStringSet).apply();
    }
}
