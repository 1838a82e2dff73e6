/*
 * Bridges donation results to the about dialog: only a successful donation switches the dialog to
 * its donated state, while error and not-donated results are ignored.
 */
package com.pelverix.yezi;

import com.pelverix.yezi.core.DonationManager;

class ActionListenerAdapter implements DonationManager.DonationListener {
    final AboutDialog.DialogCallback callback;

    ActionListenerAdapter(final AboutDialog.DialogCallback callback) {
        this.callback = callback;
    }

    @Override public void onDonated(final int denomination) {
        callback.showDonatedState();
    }

    @Override public void onError(final int error_code) {}
    @Override public void onNotDonated(final int error_code) {}
}
