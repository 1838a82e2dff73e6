/*
 * Orders AppEntry values by section id, then by priority, both ascending, then by label ignoring
 * case. compare only delegates to compareEntries.
 */
package com.pelverix.yezi.adapter;

import java.util.Comparator;

class EntryComparator implements Comparator<AppListAdapter.AppEntry> {
    final AppListAdapter adapter;

    EntryComparator(AppListAdapter adapter) {
        this.adapter = adapter;
    }

    public int compare(final AppListAdapter.AppEntry e1, final AppListAdapter.AppEntry e2) {
        return compareEntries(e1, e2);
    }

    public int compareEntries(AppListAdapter.AppEntry e1, AppListAdapter.AppEntry e2) {
        // Example: section ids 1 and 3 give -2, so the first entry sorts earlier whatever the
        // priorities.
        int delta = e1.section.id - e2.section.id;
        if (delta != 0) return delta;
        delta = e1.priority - e2.priority;
        if (delta != 0) return delta;
        return e1.label.compareToIgnoreCase(e2.label);
    }
}
