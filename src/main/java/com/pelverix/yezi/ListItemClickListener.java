/*
 * Every item click only makes the activity rebuild its options menu, whatever the item.
 */
package com.pelverix.yezi;

import android.view.View;
import android.widget.AdapterView;

class ListItemClickListener implements AdapterView.OnItemClickListener {

	ListItemClickListener(final GreenifyActivity activity) {
		this.activity = activity;
	}

	@Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		activity.invalidateOptionsMenu();
	}

	final GreenifyActivity activity;

}
