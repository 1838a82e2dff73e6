/*
 * No-op listener that DonationManager uses in place of a null one, so its callbacks can be invoked
 * without checks.
 */
package com.pelverix.yezi.core;

class NullDonationListener implements DonationManager.DonationListener {

	NullDonationListener(final DonationManager donation) {
		this.donation = donation;
	}

	@Override
	public void onNotDonated(final int status) {
	}

	@Override
	public void onError(final int status) {
	}

	@Override
	public void onDonated(final int status) {
	}

	final DonationManager donation;
}
