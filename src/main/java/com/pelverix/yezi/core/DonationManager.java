/*
 * Works out a donation status either from checks on the installed donation package (installer,
 * signatures, permission) or, when that package is absent, from a stored in-app purchase flag. The
 * result is cached in a static field shared by all callers. verifyDonation recomputes the status
 * and, unless it is negative, starts an asynchronous check: it binds the donation package's
 * service through DonationConnection, or, when only the Amazon store is installed, requests
 * purchase updates that DonationObserver handles. Results reach the listener passed to the
 * constructor, and unbind releases the service binding.
 */
package com.pelverix.yezi.core;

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
import com.rennotix.common.util.BuildFlags;
import com.rennotix.common.util.ConfigStores;
import com.rennotix.common.pm.InstallerChecker;

import java.io.File;
import java.util.Collections;
import java.util.Set;

public class DonationManager {
	
	public interface DonationListener {
		void onDonated(final int status);
		void onNotDonated(final int status);
		void onError(final int status);
	}

	/**
	 * Returns the cached value unless recheck is true or nothing has been computed yet. Only 1
	 * means donated, 0 means no donation was found, and negative values name the check that
	 * failed.
	 */
	public static int getStatus(final Context context, final boolean recheck) {
		final Integer cached = cachedStatus;
		if (cached != null && ! recheck) return cached;
		return (cachedStatus = computeStatus(context));
	}

	public DonationManager(final Context context, final DonationListener listener) {
		this.context = context;
		// A null listener is replaced by a no-op one, so every callback site can call it without a
		// null check.
		this.listener = listener == null ? new NullDonationListener(this) : listener;
		this.observer = new DonationObserver(this, context.getApplicationContext());
		PurchasingManager.registerObserver(observer);
	}

	public boolean verifyDonation() {
		cachedStatus = computeStatus(context);
		// Only negative statuses stop here, so a missing donation (0) still goes on to the service
		// or store check. For example, -4 from an installer other than the Play store returns
		// false without binding.
		if (cachedStatus < STATUS_INVALID_NONE) return false;
		return startVerification(context);
	}

	public boolean purchaseDonation() {
		// sdkAvailable is set only by DonationObserver.onSdkAvailable, so purchases are refused
		// until the SDK has reported in.
		if (! sdkAvailable) return false;
		// Records the store classes that BlockingManager reports as blocked;
		// disableAmazonComponents blocks these once the purchase response arrives.
		refreshAmazonComponents();
		PurchasingManager.initiatePurchaseRequest(DONATION_KEY);
		return true;
	}

	public static void showThanksDialog(final Context context) {
	    final ConfigStores.ConfigStore config = ConfigStores.get(context);
		// Shown at most once, because the flag is stored after showing. The status is rechecked
		// (recheck=true) so that a donation made since the last check is picked up.
		if (config.has(THANK_FOR_DONATION_NOTIFIED)) return;
		if (getStatus(context, true) <= 0) return;

		new AlertDialog.Builder(context).setMessage(R.string.dialog_thank4donation_message).setTitle(R.string.dialog_thank4donation_title)
				.setPositiveButton(R.string.dialog_button_ok, null)
				.show();
		config.set(THANK_FOR_DONATION_NOTIFIED);
	}

	public void unbind() {
		try {
			// Unbinding a connection that was never bound throws, and that exception is ignored
			// here.
			context.unbindService(connection);
		} catch (final RuntimeException ignored) {}
	}

	final Context context;
	final DonationListener listener;
	final ServiceConnection connection = new DonationConnection(this);
	boolean sdkAvailable;
	/**
	 * Raw set of class names, kept empty until refreshAmazonComponents runs.
	 */
	private Set enabledComponents = Collections.emptySet();
	private BlockingManager componentManager;
	private final PurchasingObserver observer;

	private static int computeStatus(final Context context) {
		final PackageManager pm = context.getPackageManager();
		final PackageInfo donation_pkg;
		try {
			donation_pkg = pm.getPackageInfo(PACKAGE_DONATION, PackageManager.GET_SIGNATURES);
		} catch (final PackageManager.NameNotFoundException e) {
			// With no donation package installed, the result depends only on the stored purchase
			// flag: 1 if it is set, else 0.
			return ConfigStores.get(context).has(IAP_DONATED) ? STATUS_OK : STATUS_INVALID_NONE;
		}

		// Checks run in a fixed order and the first failure returns its code: installer -4, odex
		// -5, signature hash -1, signature match -2, permission -3.
		if (! "com.android.vending".equals(pm.getInstallerPackageName(PACKAGE_DONATION)))
			return STATUS_INVALID_INSTALLER;

		final String donation_apk = donation_pkg.applicationInfo.publicSourceDir;
		if ((donation_pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && donation_apk.endsWith(".apk")) {
			// For example "/data/app/x.apk" becomes "/data/app/x.odex"; cutting three characters
			// keeps the dot.
			final String odex_path = donation_apk.substring(0, donation_apk.length() - 3) + "odex";
			if (new File(odex_path).exists()) return STATUS_ODEX;
		}

		// Only the first signature of the package is compared.
		if (donation_pkg.signatures[0].hashCode() != expected_signature_hash) return STATUS_INVALID_SIGNATURE;
		// The donation package must also be signed with the same key as this app.
		if (pm.checkSignatures(context.getPackageName(), PACKAGE_DONATION) != PackageManager.SIGNATURE_MATCH)
			return STATUS_NONTRUSTED_SIGNATURE;
		if (pm.checkPermission(PERMISSION_INTERNAL, PACKAGE_DONATION) != PackageManager.PERMISSION_GRANTED)
			return STATUS_UNTRUSTED_PERMISSION;
		return STATUS_OK;
	}

	private boolean startVerification(final Context context) {
		// The donation package's service comes first, and the Amazon path is used only when that
		// package is absent. A SecurityException from binding falls through to return false.
		if (InstallerChecker.get(context).isInstalled(PACKAGE_DONATION)) {
			try {
				return context.bindService(new Intent(ACTION_VERIFY_DONATION).setPackage(PACKAGE_DONATION), connection, Context.BIND_AUTO_CREATE);
			} catch (final SecurityException ignored) {}
		} else if (InstallerChecker.get(context).isInstalled(PACKAGE_AMAZON_STORE)) {
			refreshAmazonComponents();
			PurchasingManager.registerObserver(observer);
			// Requests every purchase update from the start;
			// DonationObserver.onPurchaseUpdatesResponse then reports to the listener.
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			return true;
		}
		return false;
	}

	private void refreshAmazonComponents() {
		// Created lazily here, in the same place enabledComponents is filled, so
		// disableAmazonComponents has a manager whenever the set is non-empty.
		if (componentManager == null) componentManager = new BlockingManager(context);
		final Set components = componentManager.getBlockedClasses(PACKAGE_AMAZON_STORE);
		enabledComponents = components == null ? Collections.emptySet() : components;
	}

	final void disableAmazonComponents() {
		for (final String component : (Set<String>) enabledComponents)
			componentManager.block(new ComponentName(PACKAGE_AMAZON_STORE, component));
	}

	private static final int expected_signature_hash = BuildFlags.DEBUG ? -499626899 : -373128424;
	/**
	 * Null until the first status computation; after that it is shared by every instance and by
	 * the static helpers.
	 */
	private static Integer cachedStatus;

	static final int STATUS_OK = 1;
	private static final int STATUS_INVALID_NONE = 0;
	private static final int STATUS_INVALID_INSTALLER = -4;
	private static final int STATUS_INVALID_SIGNATURE = -1;
	private static final int STATUS_NONTRUSTED_SIGNATURE = -2;
	private static final int STATUS_UNTRUSTED_PERMISSION = -3;
	private static final int STATUS_ODEX = -5;
	private static final String THANK_FOR_DONATION_NOTIFIED = "thank-for-donation";
	static final String IAP_DONATED = "iap-donated";
	static final String DONATION_KEY = "donation";
	private static final String PACKAGE_DONATION = "com.pelverix.yezi.pro";
	private static final String PACKAGE_AMAZON_STORE = "com.amazon.venezia";
	private static final String ACTION_VERIFY_DONATION = "com.pelverix.yezi.pro.VERIFY_DONATION";
	private static final String PERMISSION_INTERNAL = "com.pelverix.yezi.INTERNAL";
}
