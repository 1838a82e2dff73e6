// Stand-in for the Amazon In-App Purchasing library (com.amazon.inapp.purchasing, not served by any registry
// here): a plain stand-in that always answers unpaid; see PurchasingManager.
// Where a purchase-updates request starts.
package com.amazon.inapp.purchasing;

public class Offset {

	public static final Offset BEGINNING = new Offset();

	private Offset() {}
}
