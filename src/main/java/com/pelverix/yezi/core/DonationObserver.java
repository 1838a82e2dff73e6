/*
 * Receives Amazon in-app purchasing callbacks for DonationManager. It stores or clears the
 * donation flag in the config store so that later status checks see it, and reports
 * purchase-update results to the manager's listener. Purchase responses and most purchase-update
 * paths then block the store components the manager recorded.
 */
package com.pelverix.yezi.core;

import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;
import com.rennotix.common.util.BuildFlags;
import com.rennotix.common.util.ConfigStores;

class DonationObserver extends PurchasingObserver {

	DonationObserver(final DonationManager donation, final Context context) {
		super(context);
		this.donation = donation;
	}

	@Override
	public void onItemDataResponse(final ItemDataResponse response) {}

	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {
		Log.d("Purchase", isSandboxMode ? "Sandbox Mode" : "Production Mode");
		// Sandbox mode counts as available only in debug builds.
		donation.sdkAvailable = ! isSandboxMode || BuildFlags.DEBUG;
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse response) {
		// FAILED keeps any stored flag, INVALID_SKU clears it, and every status then reaches the
		// blocking step below.
		switch (response.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			Log.i("Purchase", "SUCCESSFUL");
			ConfigStores.get(donation.context).set(DonationManager.IAP_DONATED);
			break;
		case FAILED:
			Log.i("Purchase", "FAILED");
			break;
		case INVALID_SKU:
			Log.i("Purchase", "INVALID_SKU");
			ConfigStores.get(donation.context).remove(DonationManager.IAP_DONATED);
			break;
		case ALREADY_ENTITLED:
			Log.i("Purchase", "ALREADY_ENTITLED");
			ConfigStores.get(donation.context).set(DonationManager.IAP_DONATED);
			break;
		}
		donation.disableAmazonComponents();
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
		switch (response.getPurchaseUpdatesRequestStatus()) {
		case SUCCESSFUL:
			// The first receipt whose SKU is the donation key sets the flag and returns at once,
			// which skips the component blocking.
			for (final Receipt receipt : response.getReceipts()) {
				if (DonationManager.DONATION_KEY.equals(receipt.getSku())) {
					ConfigStores.get(donation.context).set(DonationManager.IAP_DONATED);
					donation.listener.onDonated(256);
					return;
				}
			}
			// When no receipt matches, the flag is cleared and components are blocked, then the
			// method returns so they are not blocked a second time below.
			ConfigStores.get(donation.context).remove(DonationManager.IAP_DONATED);
			donation.listener.onNotDonated(561);
			donation.disableAmazonComponents();
			return;
		case FAILED:
			// FAILED also reaches the shared blocking step; other statuses only block.
			donation.listener.onError(291);
		}
		donation.disableAmazonComponents();
	}

	@Override
	public void onGetUserIdResponse(final GetUserIdResponse response) {}

	final DonationManager donation;
}
