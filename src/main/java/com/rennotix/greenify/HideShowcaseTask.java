package com.rennotix.greenify;

/**
 * Runnable that hides the activity's showcase view if one is set and clears the field, so later
 * runs do nothing.
 */
class HideShowcaseTask implements Runnable {

	@Override public void run() {
		if (activity.showcaseView != null) {
			activity.showcaseView.hide();
			activity.showcaseView = null;
		}
	}

	HideShowcaseTask(final GreenifyActivity activity) {
		this.activity = activity;
	}

	final GreenifyActivity activity;
}
