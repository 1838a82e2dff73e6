/*
 * A long press switches the list to modal multi-choice mode and checks the pressed row. Returning
 * true consumes the press, so no item click follows it.
 */
package com.pelverix.yezi;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {

	private final ListView listView;

	ListItemLongClickListener(final GreenifyActivity activity, final ListView listView) {
		this.activity = activity;
		this.listView = listView;
	}

	@Override public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setItemChecked(position, true);
		return true;
	}

	final GreenifyActivity activity;

}
