/*
 * Forwards donation results to the about dialog's settings fragment: a successful donation shows
 * its thanks, while pending and failed results are ignored.
 */
package com.rennotix.greenify;

import com.rennotix.greenify.analyzer.DonationManager;

class AboutDialogCallbackAdapter implements DonationManager.DonationCallback {
	final AboutDialog.SettingsFragment callback;

	AboutDialogCallbackAdapter(final AboutDialog.SettingsFragment callback) {
		this.callback = callback;
	}

	@Override public void onSuccess(final int amount) { callback.showDonationThanks(); }

	@Override public void onPending(int amount) {}
	@Override public void onFailure(int amount) {}
}
