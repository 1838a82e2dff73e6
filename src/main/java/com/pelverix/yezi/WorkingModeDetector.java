/*
 * Decides whether the app runs in restricted mode, caching a root-detection result in rootState.
 */
package com.pelverix.yezi;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutionException;

public class WorkingModeDetector {

	static Boolean rootState;

	/**
	 * Returns null when clearing preferred activities succeeds, or when it fails with anything
	 * other than SecurityException. On SecurityException it runs root detection and blocks until
	 * that returns.
	 */
	private static Boolean detectRootState(final Context context) throws InterruptedException, ExecutionException {
		try {
			// Throws SecurityException unless the app is privileged.
			context.getPackageManager().clearPackagePreferredActivities(null);
		} catch (final SecurityException ignored) {
			final RootDetectTask rootDetectTask = new RootDetectTask();
			return rootDetectTask.execute().get();
		} catch (final RuntimeException e) {
			return null;
		}
		return null;
	}

	/**
	 * The app is restricted only when rootState is false; null or true gives false. An
	 * ExecutionException returns true without caching, so the next call detects again.
	 */
	static boolean isRestricted(final Context context) {
		if (rootState == null)
			try {
				rootState = detectRootState(context);
				Log.i("WorkingMode", rootState == null ? "Boost" : (rootState ? "ROOT" : "Restricted"));
			} catch (final InterruptedException e) {
				throw new IllegalStateException("Interrupted");
			} catch (final ExecutionException e) {
				Log.e("WorkingMode", "Failed to detect root state.", e);
				return true;
			}
		// Do NOT cache null value.
		return rootState != null && ! rootState;
	}

}
