// Stand-in for the Amazon In-App Purchasing library (com.amazon.inapp.purchasing, not served by any registry
// here): a plain stand-in that always answers unpaid; see PurchasingManager.
// The answer to a purchase request.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final PurchaseRequestStatus status;

	PurchaseResponse(final PurchaseRequestStatus status) {
		this.status = status;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}
}
