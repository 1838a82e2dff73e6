// Stand-in for the Amazon In-App Purchasing library (com.amazon.inapp.purchasing, not served by any registry
// here): a plain stand-in that always answers unpaid; see PurchasingManager.
// The answer to a purchase-updates request: the receipts of what the user owns.
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final PurchaseUpdatesRequestStatus status;
	private final Set<Receipt> receipts;

	PurchaseUpdatesResponse(final PurchaseUpdatesRequestStatus status, final Set<Receipt> receipts) {
		this.status = status;
		this.receipts = Collections.unmodifiableSet(new LinkedHashSet<Receipt>(receipts));
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}
}
