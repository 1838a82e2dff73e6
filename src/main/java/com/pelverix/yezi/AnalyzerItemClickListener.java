package com.pelverix.yezi;

import android.view.View;
import android.widget.AdapterView;

import com.pelverix.yezi.adapter.AppListAdapter;

class AnalyzerItemClickListener implements AdapterView.OnItemClickListener {

	AnalyzerItemClickListener(final AppAnalyzerActivity activity) {
		this.activity = activity;
	}

	@Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final AppListAdapter adapter = (AppListAdapter) activity.getListAdapter();
		// Only the last row can be the package-less entry. A click on any other row updates the
		// screen for the checked rows.
		if (position == adapter.getCount() - 1) {
			final AppListAdapter.AppEntry entry = adapter.getItem(position);
			// The last entry without a package is removed on click
			if (entry.pkg == null) {
				// The row is unchecked, then removed, and then its section type is cleared.
				activity.getListView().setItemChecked(position, false);
				adapter.remove(entry);
				AppAnalyzerActivity.clearType(activity, entry.section);
			}
		} else activity.reload();
		// The menu is rebuilt after either path.
		activity.invalidateOptionsMenu();
	}

	final AppAnalyzerActivity activity;

}
