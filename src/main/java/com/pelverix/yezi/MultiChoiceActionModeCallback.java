/*
 * Drives the contextual action mode for a multi-selection in the app list. It tracks the checked
 * entries and titles the mode with their count. The hibernate action is enabled only when some
 * entry lies outside the hibernated section. Its actions remove or hibernate the selected
 * packages, and when the mode ends it posts a reset of the list to single-choice mode.
 */
package com.pelverix.yezi;

import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.pelverix.yezi.adapter.AppListAdapter;
import com.pelverix.yezi.analytics.CategoriedActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class MultiChoiceActionModeCallback implements AbsListView.MultiChoiceModeListener {

    private final ListView listView;
    /**
     * Holds the last checked entries seen by onItemCheckedStateChanged. It starts empty so
     * onPrepareActionMode can run before any check change.
     */
    private List checkedApps;

    MultiChoiceActionModeCallback(final GreenifyActivity activity, final ListView listView) {
        this.activity = activity;
        this.listView = listView;
        checkedApps = Collections.emptyList();
    }

    @Override public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked) {
        checkedApps = activity.getCheckedItems();
        // When nothing remains checked, the title and menu are left as they were.
        if (checkedApps.isEmpty()) return;
        // invalidate makes the framework call onPrepareActionMode again, which rechecks the rest
        // action against the new checkedApps.
        mode.invalidate();
        mode.setTitle(activity.getString(R.string.app_analyzer_subtitle, checkedApps.size()));
    }

    @Override public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        final MenuItem restAction = menu.findItem(R.id.action_rest);
        boolean hasRemovablePackages = false;
        for (final Object checked : checkedApps) {
            final AppListAdapter.AppEntry selection = (AppListAdapter.AppEntry) checked;
            // One entry outside the hibernated section is enough to enable the action. A selection
            // made only of hibernated entries disables it.
            if (selection.section.id != GreenifyActivity.HIBERNATED_SECTION_ID) {
                hasRemovablePackages = true;
                break;
            }
        }
        restAction.setEnabled(hasRemovablePackages);
        return true;
    }

    @Override public void onDestroyActionMode(final ActionMode mode) {
        // The reset is posted to the current thread's looper, so it runs after this callback
        // returns and not during the mode's teardown.
        new Handler().post(new ChoiceModeResetRunnable(this, listView));
    }

    @Override public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        mode.getMenuInflater().inflate(R.menu.greenified_mode_multiple_actions, menu);
        return true;
    }

    @Override public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        final List<AppListAdapter.AppEntry> entries = activity.getCheckedItems();
        final List<String> selectedPackages = new ArrayList<>(entries.size());
        switch (item.getItemId()) {
            // Remove takes each entry out of the adapter and collects its package, then sends the
            // list to analytics and degreenifies it.
            case R.id.action_remove:
                for (final AppListAdapter.AppEntry selection : entries) {
                    selectedPackages.add(selection.pkg);
                    activity.adapter.remove(selection);
                }
                activity.analytics.sendActions(CategoriedActions.MenuAction.Remove, selectedPackages, null);
                activity.degreenifyPkgs(selectedPackages);
                break;
            // Rest hibernates only the packages the activity does not treat as restricted;
            // restricted ones are left out of the list without notice.
            case R.id.action_rest:
                for (final AppListAdapter.AppEntry entry : entries)
                    if (! activity.isRestrictedApp(entry.pkg))
                        selectedPackages.add(entry.pkg);
                activity.analytics.sendActions(CategoriedActions.MenuAction.Hibernatize, selectedPackages, null);
                activity.hibernatePkgs(selectedPackages);
                break;
            default:
                return false;
        }
        // Either action ends the mode. An unknown item returns false and leaves the mode open.
        mode.finish();
        return true;
    }
    final GreenifyActivity activity;

}
