// Stand-in for the Amazon In-App Purchasing library (com.amazon.inapp.purchasing, not served by any registry
// here): a plain stand-in that always answers unpaid; see PurchasingManager.
// One purchased item.
package com.amazon.inapp.purchasing;

public class Receipt {

	private final String sku;

	Receipt(final String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
