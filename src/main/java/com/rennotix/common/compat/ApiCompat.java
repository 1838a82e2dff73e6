package com.rennotix.common.compat;

import android.os.Build;

/** Runs code that needs a minimum API level. */
public final class ApiCompat {

	/** Runs the runnable only if this device's API level is at least the given level. */
	public static void runIfSdkAtLeast(final int level, final Runnable runnable) {
		if (Build.VERSION.SDK_INT >= level) runnable.run();
	}

	private ApiCompat() {}
}
