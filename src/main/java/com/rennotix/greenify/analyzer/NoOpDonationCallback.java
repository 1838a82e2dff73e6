/*
 * Ignores every verification result; DonationManager uses it in place of a null callback so its
 * callback field is always callable.
 */
package com.rennotix.greenify.analyzer;

class NoOpDonationCallback implements DonationManager.DonationCallback {
	@Override public void onSuccess(final int version) {}
	@Override public void onPending(final int status) {}
	@Override public void onFailure(final int error) {}

	NoOpDonationCallback(final DonationManager owner) {
		this.owner = owner;
	}

	final DonationManager owner;
}
