/*
 * Decides whether a donation is recorded, either from an installed pro package that is checked
 * locally through PackageManager, or from an "iap-donated" config flag written after an in-app
 * purchase. getStatus keeps the computed code in a static cache shared by all instances.
 * verifyDonation refreshes that cache and then starts a remote check, either by binding the pro
 * package's verification service or by asking the in-app store for purchase updates. Results reach
 * DonationCallback asynchronously through DonationServiceConnection, VerifyReplyHandler or
 * DonationPurchaseObserver. Store requests first unblock the store's components, and the observer
 * later passes them back to block.
 */
package com.rennotix.greenify.analyzer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.pelverix.yezi.R;
import com.rennotix.common.pm.InstallerChecker;
import com.rennotix.common.util.BuildFlags;
import com.rennotix.common.util.ConfigStores;

import java.io.File;
import java.util.Collections;
import java.util.Set;

public class DonationManager {

	/**
	 * The observer is registered straight away so store responses can reach this instance; a null
	 * callback is swapped for a no-op one, so later code calls callback without null checks.
	 */
	public DonationManager(final Context context, final DonationCallback callback) {
		this.context = context;
		this.callback = callback != null ? callback : new NoOpDonationCallback(this);
		purchaseObserver = new DonationPurchaseObserver(this, context.getApplicationContext());
		PurchasingManager.registerObserver(purchaseObserver);
	}

	/**
	 * Get the status of donation.
	 *
	 * @return  1 if donation checked, 0 if no donation, negative if verification failed.
	 */
	public static int getStatus(final Context context, final boolean recheck) {
		// The static field is read once into a local so the null test and the return see the same
		// value; without recheck, the first computed status is reused for the rest of the process.
		final Integer cached = cachedStatus;
		if (cached != null && ! recheck) return cached;

		final int check = computeStatus(context);
		cachedStatus = check;
		return check;
	}

	/**
	 * Returns true only when the local check is 0 or 1 and a bind or purchase-updates request was
	 * started; true means a request is in flight, and the verdict arrives later through the
	 * callback.
	 */
	public boolean verifyDonation() {
		final int check = computeStatus(context);
		cachedStatus = check;
		return check >= 0 && bindVerifyService(context);
	}
	
	public boolean purchaseDonation() {
		// sdkAvailable is written only by DonationPurchaseObserver.onSdkAvailable, so this returns
		// false until the store SDK has reported in.
		if (! sdkAvailable) {
			return false;
		}
		loadAmazonComponents();
		PurchasingManager.initiatePurchaseRequest("donation");
		return true;
	}

	public void unbind() {
		try {
			// unbindService throws IllegalArgumentException when the connection is not bound, so
			// swallowing it lets this be called whether or not a bind succeeded.
			context.unbindService(serviceConnection);
		} catch (RuntimeException ignored) {}
	}

	public static void showThanksDialog(final Context context) {
		final ConfigStores.ConfigStore store = ConfigStores.get(context);
		// Forces a recheck so a stale cached code can't show the dialog; the flag set after show()
		// makes it appear at most once per config store.
		if (store.has("thank-for-donation") || getStatus(context, true) <= 0) return;
		new AlertDialog.Builder(context).setMessage(R.string.dialog_thank4donation_message)
				.setTitle(R.string.dialog_thank4donation_title).setPositiveButton(R.string.dialog_button_ok, null).show();
		store.set("thank-for-donation");
	}

	/**
	 * Without the pro package the result is 1 or 0 from the purchase flag; otherwise the checks
	 * run in order and the first failure decides: -4 wrong installer, -5 odex file beside the apk,
	 * -1 first-signature hash mismatch, -2 signatures differ from this app, -3 permission not
	 * granted. Example: a pro package installed by another installer returns -4 before any
	 * signature is looked at.
	 */
	private static int computeStatus(final Context context) {
		final PackageManager pm = context.getPackageManager();
		PackageInfo pro;
		try {
			pro = pm.getPackageInfo("com.rennotix.greenify.pro", PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			return ConfigStores.get(context).has("iap-donated") ? 1 : 0;  // Donation status recorded from Amazon in-app purchase
		}

		// Check if Greenify PRO is installed through Google Play
		if (! "com.android.vending".equals(pm.getInstallerPackageName("com.rennotix.greenify.pro"))) return -4;

		final String source_dir = pro.applicationInfo.publicSourceDir;
		if (((pro.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) && source_dir.endsWith(".apk")) {
			// For a non-system package at "/x/base.apk", dropping the last three characters gives
			// "/x/base." and appending "odex" gives "/x/base.odex".
			final String odex_path = source_dir.substring(0, source_dir.length() - 3) + "odex";
			if (new File(odex_path).exists()) return -5;
		}

		// expectedSignatureHash differs between debug and release builds, so a debug build
		// compares against its own value.
		if (pro.signatures[0].hashCode() != expectedSignatureHash) return -1;
		if (PackageManager.SIGNATURE_MATCH != pm.checkSignatures(context.getPackageName(), "com.rennotix.greenify.pro"))
			return -2;

		if (pm.checkPermission("com.rennotix.greenify.INTERNAL", "com.rennotix.greenify.pro") != PackageManager.PERMISSION_GRANTED)
			return -3;

		// All checks passed.
		return 1;
	}

	/**
	 * The pro package takes priority; BIND_AUTO_CREATE starts its service if needed, and a
	 * SecurityException from the bind yields false. Otherwise, with the store app installed, the
	 * observer is registered again and all purchase updates are requested from the beginning, to
	 * be handled in onPurchaseUpdatesResponse.
	 */
	private boolean bindVerifyService(final Context context) {
		if (InstallerChecker.get(context).isInstalled("com.rennotix.greenify.pro")) {
			try {
				return context.bindService((new Intent("com.rennotix.greenify.pro.VERIFY_DONATION")).setPackage("com.rennotix.greenify.pro"),
						serviceConnection, Context.BIND_AUTO_CREATE);
			} catch (final SecurityException e) {
				return false;
			}
		}
		if (InstallerChecker.get(context).isInstalled("com.amazon.venezia")) {
			loadAmazonComponents();
			PurchasingManager.registerObserver(this.purchaseObserver);
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			return true;
		}
		return false;
	}
	
	/**
	 * BlockedComponents is created once per instance; the set returned by unblock is kept so
	 * enableAmazonComponents later hands exactly those names to block, and a null result becomes
	 * an empty set.
	 */
	private void loadAmazonComponents() {
		if (componentManager == null) {
			componentManager = new BlockedComponents(context);
		}
		Set set = componentManager.unblock("com.amazon.venezia");
		pendingComponents = set != null ? set : Collections.emptySet();
	}
	
	/**
	 * Called by DonationPurchaseObserver after a store response; with nothing unblocked the loop
	 * does nothing.
	 */
	final void enableAmazonComponents() {
		for (String component : (Set<String>) pendingComponents) {
			componentManager.block(new ComponentName("com.amazon.venezia", component));
		}
	}

	public interface DonationCallback {

		/**
		 * Callback on verification success.
		 */
		void onSuccess(int version);

		/**
		 * Callback on verification pending.
		 */
		void onPending(int status);

		/**
		 * Callback on verification error.
		 *
		 * @param error  -1 on service connection error, otherwise the reported error code.
		 */
		void onFailure(int error);
	}

	final DonationCallback callback;
	final ServiceConnection serviceConnection = new DonationServiceConnection(this);
	final Context context;

	/**
	 * Null until the first computation; being static, it is shared by every instance and context
	 * in the process.
	 */
	private static Integer cachedStatus;
	private BlockedComponents componentManager;
	/**
	 * Starts empty so enableAmazonComponents before any loadAmazonComponents call does nothing.
	 */
	private Set pendingComponents = Collections.emptySet();
	private final PurchasingObserver purchaseObserver;

	boolean sdkAvailable = false;

	private static final int expectedSignatureHash =
				BuildFlags.DEBUG ? -499626899 : -373128424;
}
