package com.rennotix.greenify;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Long-press handler that switches the list into modal multi-choice mode and checks the pressed
 * row, which starts a selection.
 */
class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

	@Override public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setItemChecked(position, true);
		// Returning true marks the long press as consumed.
		return true;
	}

	ItemLongClickListener(final GreenifyActivity activity, final ListView listView) {
		this.activity = activity;
		this.listView = listView;
	}

	final GreenifyActivity activity;
	private final ListView listView;
}
