// Stand-in for the Amazon In-App Purchasing library (com.amazon.inapp.purchasing, not served by any registry
// here): a plain stand-in that always answers unpaid; see PurchasingManager.
// The answer to an item-data request (its content is not read by the app).
package com.amazon.inapp.purchasing;

public class ItemDataResponse {

	ItemDataResponse() {}
}
