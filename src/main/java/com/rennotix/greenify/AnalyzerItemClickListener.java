package com.rennotix.greenify;

import android.view.View;
import android.widget.AdapterView;

import com.rennotix.greenify.applist.AppListAdapter;
import com.rennotix.greenify.applist.AppListAdapter.AppEntry;

class AnalyzerItemClickListener implements AdapterView.OnItemClickListener {

	@Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final AppListAdapter adapter = (AppListAdapter) activity.getListAdapter();
		if (position == adapter.getCount() - 1) {	// Last item without package name
			final AppEntry entry = adapter.getItem(position);
			// Only a last row without a package acts as an expander. It is unchecked, removed, and
			// the apps hidden from its section are brought back.
			if (entry.packageName == null) {
				activity.getListView().setItemChecked(position, false);
				adapter.remove(entry);
				activity.clearType(entry.section);
			}
		} else activity.updateSelection();
		// The menu is refreshed after every click, whichever branch ran.
		activity.invalidateOptionsMenu();
	}

	AnalyzerItemClickListener(final AppAnalyzerActivity activity) {
		this.activity = activity;
	}

	final AppAnalyzerActivity activity;
}
