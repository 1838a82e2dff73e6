/*
 * Runnable that puts a list back into single-choice mode; MultiChoiceActionModeCallback posts it
 * when its action mode is destroyed.
 */
package com.pelverix.yezi;

import android.widget.ListView;

class ChoiceModeResetRunnable implements Runnable {

    private final ListView listView;

    ChoiceModeResetRunnable(final MultiChoiceActionModeCallback multiChoiceActionModeCallback, final ListView listView) {
        owner = multiChoiceActionModeCallback;
        this.listView = listView;
    }

    @Override
    public void run() {
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    final MultiChoiceActionModeCallback owner;

}
