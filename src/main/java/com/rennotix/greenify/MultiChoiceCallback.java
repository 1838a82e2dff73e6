package com.rennotix.greenify;

import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.pelverix.yezi.R;
import com.pelverix.yezi.analytics.CategoriedActions;
import com.rennotix.greenify.applist.AppListAdapter.AppEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drives the contextual action mode for multi-selection in the activity's list. Each check change
 * refreshes the cached checked entries and the title. onPrepareActionMode enables the rest action
 * based on that cache. onActionItemClicked either hibernates or removes the current selection,
 * then finishes the mode. A ChoiceModeResetTask, posted when the mode is destroyed, returns the
 * list to single-choice mode.
 */
class MultiChoiceCallback implements AbsListView.MultiChoiceModeListener {

	@Override public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked) {
		checkedItems = activity.getCheckedItems();
		// When the selection becomes empty, the title and menu are left as they were.
		if (! checkedItems.isEmpty()) {
			mode.invalidate();
			mode.setTitle(activity.getString(R.string.app_analyzer_subtitle, checkedItems.size()));
		}
	}

	@Override public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		final MenuItem item_rest = menu.findItem(R.id.action_rest);
		// Rest is enabled as soon as any checked entry's section sortKey differs from 3; a
		// selection that is empty or all sortKey 3 disables it.
		for (final AppEntry selected_item : checkedItems)
			if (selected_item.section.sortKey != 3) {
				item_rest.setEnabled(true);
				return true;
			}
		item_rest.setEnabled(false);
		return true;
	}

	@Override public void onDestroyActionMode(final ActionMode mode) {
		// The reset is posted to a handler on the current thread, so it runs after this callback
		// returns rather than during teardown.
		new Handler().post(new ChoiceModeResetTask(this, listView));
	}

	@Override public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		final MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.greenified_mode_multiple_actions, menu);
		return true;
	}

	@Override public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		// The selection is read again from the activity here, not taken from the cached
		// checkedItems.
		final List<AppEntry> selected = activity.getCheckedItems();
		final List<String> apps_to_rest = new ArrayList<>(selected.size());
		switch (item.getItemId()) {
		case R.id.action_rest:
			// Packages already hibernated are left out, so only the rest are reported and
			// hibernated.
			for (final AppEntry entry : selected)
				if (! activity.isHibernated(entry.packageName))
					apps_to_rest.add(entry.packageName);

			activity.mAnalytics.sendActions(CategoriedActions.MenuAction.Hibernatize, apps_to_rest, null);
			activity.hibernatePackages(apps_to_rest);
			break;
		case R.id.action_remove:
			// Every selected entry is removed from the adapter and its package degreenified,
			// whether it is hibernated or not.
			for (final AppEntry entry : selected) {
				apps_to_rest.add(entry.packageName);
				activity.adapter.remove(entry);
			}

			activity.mAnalytics.sendActions(CategoriedActions.MenuAction.Remove, apps_to_rest, null);
			activity.degreenifyPackages(apps_to_rest);
			break;
		// An unknown item returns false and leaves the action mode open.
		default:
			return false;
		}
		mode.finish();
		return true;
	}

	MultiChoiceCallback(final GreenifyActivity activity, final ListView listView) {
		this.activity = activity;
		this.listView = listView;
		// Starts empty, so onPrepareActionMode disables rest until the first check change fills
		// the cache.
		checkedItems = Collections.emptyList();
	}

	final GreenifyActivity activity;
	private final ListView listView;
	private List<AppEntry> checkedItems;
}
