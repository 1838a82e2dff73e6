// Stand-in for the Amazon In-App Purchasing library (com.amazon.inapp.purchasing, not served by any registry
// here): a plain stand-in that always answers unpaid; see PurchasingManager.
// The callbacks through which PurchasingManager answers.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class PurchasingObserver {

	public PurchasingObserver(final Context context) {}

	public abstract void onSdkAvailable(boolean isSandboxMode);

	public abstract void onGetUserIdResponse(GetUserIdResponse response);

	public abstract void onItemDataResponse(ItemDataResponse response);

	public abstract void onPurchaseResponse(PurchaseResponse response);

	public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
