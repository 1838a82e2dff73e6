/*
 * Receives in-app store callbacks for one DonationManager and mirrors the result into the
 * "iap-donated" config flag that computeStatus reads when the pro package is absent. Purchase
 * responses only update the flag. Purchase-updates responses scan the receipts and also report
 * through the owner's callback. Every path ends with owner.enableAmazonComponents except a
 * successful update that finds the donation receipt, which returns early.
 */
package com.rennotix.greenify.analyzer;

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

class DonationPurchaseObserver extends PurchasingObserver {
	
	DonationPurchaseObserver(final DonationManager owner, final Context context) {
		super(context);
		this.owner = owner;
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse arg0) {

	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		// FAILED leaves the flag as it was, INVALID_SKU clears it, and ALREADY_ENTITLED and
		// SUCCESSFUL set it; no callback is invoked, and every status falls through to
		// enableAmazonComponents.
		PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();
		switch(status){
		case FAILED:
			Log.i("Purchase", "FAILED");
			break;
		case INVALID_SKU:
			Log.i("Purchase", "INVALID_SKU");
			ConfigStores.get(owner.context).remove("iap-donated");
			break;
		case ALREADY_ENTITLED:
			Log.i("Purchase", "ALREADY_ENTITLED");
			ConfigStores.get(owner.context).set("iap-donated");
			break;
		case SUCCESSFUL:
			Log.i("Purchase", "SUCCESSFUL");
			ConfigStores.get(owner.context).set("iap-donated");
			break;
		default:
			break;
		}
		owner.enableAmazonComponents();
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status = response.getPurchaseUpdatesRequestStatus();
		switch(status){
		case SUCCESSFUL:
			boolean donationPurchased = false;
			// Only the "donation" SKU counts, and one matching receipt is enough; the loop stops
			// at the first match.
			for (Receipt receipt : response.getReceipts()) {
				if ("donation".equals(receipt.getSku())) {
					donationPurchased = true;
					break;
				}
			}
			if (donationPurchased) {
				ConfigStores.get(owner.context).set("iap-donated");
				owner.callback.onSuccess(0x00000100);
				return;
			} else {
				ConfigStores.get(owner.context).remove("iap-donated");
				owner.callback.onPending(0x00000231);
				owner.enableAmazonComponents();
				return;
			}
		// A failed request leaves the flag untouched, so computeStatus still reflects the last
		// known purchase state.
		case FAILED:
			owner.callback.onFailure(0x00000123);
			break;
		default:
			break;
		}
		owner.enableAmazonComponents();
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		Log.d("Purchase", isSandboxMode ? "Sandbox Mode" : "Production Mode");
		// Sandbox mode is accepted only in debug builds: production gives true, while sandbox in a
		// release build gives false, so purchaseDonation then returns false.
		owner.sdkAvailable = !isSandboxMode || BuildFlags.DEBUG;
	}

	@Override
	public void onItemDataResponse(ItemDataResponse arg0) {

	}

	final DonationManager owner;
	
}
