/*
 * Decides whether the app runs in restricted mode and caches the answer in rootState. The probe
 * first tries a privileged package-manager call; success, or a runtime error other than
 * SecurityException, yields null. A SecurityException falls back to RootCheckTask, blocking the
 * calling thread until its result arrives.
 */
package com.rennotix.greenify;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutionException;

public class WorkingModeDetector {

	static boolean isRestrictedMode(final Context context) {
		// Because null is also the not-yet-known marker, a null probe result is probed again on
		// every call.
		if (rootState == null)
			try {
				rootState = probeRootAccess(context);
				Log.i(TAG, rootState == null ? "Boost" : rootState ? "ROOT" : "Restricted");
			} catch (final InterruptedException e) {
				throw new IllegalStateException("Interrupted");
			} catch (final ExecutionException e) {
				Log.e(TAG, "Failed to detect root state.", e);
				// A failed detection counts as restricted but is not cached, so the next call
				// probes again.
				return true;
			}
		// Only an explicit false means restricted; both null and true return false.
		return rootState != null && ! rootState;
	}

	private static Boolean probeRootAccess(final Context context) throws InterruptedException, ExecutionException {
		try {
			context.getPackageManager().clearPackagePreferredActivities(null);
			return null;
		} catch (final SecurityException ignored) {
		} catch (final RuntimeException ignored) {
			return null;
		}
		// No framework privilege, fall back to probing root in background
		return new RootCheckTask().execute().get();
	}

	static Boolean rootState;

	private static final String TAG = "WorkingMode";
}
