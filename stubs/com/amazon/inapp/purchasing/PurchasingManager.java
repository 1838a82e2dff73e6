// Stand-in for the Amazon In-App Purchasing library (com.amazon.inapp.purchasing, not served by any registry
// here): a plain stand-in that always answers unpaid; see PurchasingManager.
// Answers go to the registered observer, posted on the main thread; nothing is ever bought here:
// a purchase request answers FAILED and purchase updates answer SUCCESSFUL with no receipts, unless a
// test has called setPurchasedSkusForTest.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PurchasingManager {

	private static final String TAG = "PurchasingStandIn";

	private static volatile PurchasingObserver observer;
	private static volatile Set<String> purchasedSkusForTest = Collections.emptySet();

	private PurchasingManager() {}

	/** Keeps the observer (replacing any earlier one) and tells it the SDK is available in production mode. */
	public static void registerObserver(final PurchasingObserver newObserver) {
		observer = newObserver;
		post(new Runnable() {
			@Override public void run() {
				if (newObserver != null) newObserver.onSdkAvailable(false);
			}
		});
	}

	/** Answers ALREADY_ENTITLED for a sku set by a test, else FAILED. */
	public static void initiatePurchaseRequest(final String sku) {
		final PurchaseResponse.PurchaseRequestStatus status = purchasedSkusForTest.contains(sku)
				? PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED : PurchaseResponse.PurchaseRequestStatus.FAILED;
		Log.i(TAG, "purchase request " + sku + ": " + status);
		final PurchasingObserver target = observer;
		post(new Runnable() {
			@Override public void run() {
				if (target != null) target.onPurchaseResponse(new PurchaseResponse(status));
			}
		});
	}

	/** Answers SUCCESSFUL with a receipt for each sku set by a test (none unless a test set some). */
	public static void initiatePurchaseUpdatesRequest(final Offset offset) {
		final Set<Receipt> receipts = new LinkedHashSet<Receipt>();
		for (final String sku : purchasedSkusForTest) receipts.add(new Receipt(sku));
		Log.i(TAG, "purchase updates request: " + receipts.size() + " receipt(s)");
		final PurchasingObserver target = observer;
		post(new Runnable() {
			@Override public void run() {
				if (target != null) target.onPurchaseUpdatesResponse(
						new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts));
			}
		});
	}

	/**
	 * For tests only: the skus that later purchase-updates requests report as owned (and purchase
	 * requests as already entitled). null or an empty set restores the default, nothing owned.
	 */
	public static void setPurchasedSkusForTest(final Set<String> skus) {
		purchasedSkusForTest = skus == null ? Collections.<String>emptySet()
				: Collections.unmodifiableSet(new LinkedHashSet<String>(skus));
	}

	private static void post(final Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
