/*
 * Item click handler that only invalidates the activity's options menu, so the menu is rebuilt
 * after every click.
 */
package com.rennotix.greenify;

import android.view.View;
import android.widget.AdapterView;

class ListItemClickListener implements AdapterView.OnItemClickListener {

	@Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		activity.invalidateOptionsMenu();
	}

	ListItemClickListener(final GreenifyActivity activity) {
		this.activity = activity;
	}

	final GreenifyActivity activity;
}
