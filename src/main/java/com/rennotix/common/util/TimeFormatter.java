package com.rennotix.common.util;

import android.content.Context;

/** Formats durations in short text. */
public final class TimeFormatter {

	/**
	 * A duration in its two largest units, e.g. "45s", "3m 20s", "2h 5m" or "3d 4h". The context
	 * may be null.
	 */
	public static String format(final Context context, final long seconds) {
		if (seconds < 60) return seconds + "s";
		if (seconds < 3600) return seconds / 60 + "m " + seconds % 60 + "s";
		if (seconds < 86400) return seconds / 3600 + "h " + seconds % 3600 / 60 + "m";
		return seconds / 86400 + "d " + seconds % 86400 / 3600 + "h";
	}

	private TimeFormatter() {}
}
