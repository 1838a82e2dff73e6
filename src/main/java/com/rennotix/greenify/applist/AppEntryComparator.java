package com.rennotix.greenify.applist;

import com.rennotix.greenify.applist.AppListAdapter.AppEntry;

/**
 * Default mechanism to compare {@link AppEntry}:
 * * Sorted by section sort key in ascending order over all items, then
 * * Sorted by priority in ascending order within each section, and then
 * * Sorted by label, ignoring case.
 */
class AppEntryComparator implements java.util.Comparator<AppEntry> {

	AppEntryComparator(final AppListAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Orders by section sort key, then priority, then label ignoring case. Priority only counts
	 * within one section. Labels must be non-null.
	 */
	public int compareEntries(final AppEntry left, final AppEntry right) {
		int result = left.section.sortKey - right.section.sortKey;
		final int priority_diff = left.priority - right.priority;
		if (result == 0) result = priority_diff != 0 ? priority_diff : left.label.compareToIgnoreCase(right.label);
		return result;
	}

	@Override
	public int compare(final AppEntry left, final AppEntry right) {
		return compareEntries(left, right);
	}

	final AppListAdapter adapter;
}
