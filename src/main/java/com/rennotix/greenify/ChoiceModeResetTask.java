/*
 * Runnable that puts a list view back into single-choice mode; MultiChoiceCallback posts it after
 * its action mode is destroyed.
 */
package com.rennotix.greenify;

import android.widget.ListView;

class ChoiceModeResetTask implements Runnable {

	ChoiceModeResetTask(final MultiChoiceCallback callback, final ListView listView) {
		this.callback = callback;
		this.listView = listView;
	}

	@Override public void run() {
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	final MultiChoiceCallback callback;
	private final ListView listView;
}
