package com.rennotix.greenify;

import android.os.SystemClock;
import android.util.Log;

import com.pelverix.yezi.R;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

class AlarmStatsAnalyzer extends AppAnalyzerActivity.Analyzer {

	AlarmStatsAnalyzer(final AppAnalyzerActivity activity, final boolean needs_root, final boolean mark_listed) {
		activity.super(needs_root, mark_listed);
		this.activity = activity;
	}

	@Override protected void analyze(final Map<String, AppAnalyzerActivity.AnalyzerItem> collector) {
		// Declared outside the try so the catch block can log the dump line that was being parsed
		// when it failed.
		String line = null;
		try {
			final List<String> lines = AppAnalyzerActivity.dumpService(activity, "alarm");
			String previous_pkg = null;
			AppAnalyzerActivity.AnalyzerItem item = null;
			// Threshold grows with the time elapsed since boot
			final long alarms_reported_min_threshold = SystemClock.elapsedRealtime() / 1000 / 3600 / 4 + 1;
			// With the threshold above, 10 hours of uptime gives 10 / 4 + 1 = 3, so a package
			// needs at least 3 wakeups to be reported.
			boolean in_alarm_stats = false;
			for (final Iterator<String> it = lines.iterator(); it.hasNext();) {
				line = it.next();
				if (! in_alarm_stats) {
					// Skip all lines before the "Alarm Stats"
					if (line.trim().startsWith("Alarm Stats")) in_alarm_stats = true;
					continue;
				}

				final Matcher matcher = activity.alarmPattern.matcher(line);
				// A package header line. Its wakeup count is either in group 2 of the same line or
				// on the line after it.
				if (matcher.find()) {
					previous_pkg = matcher.group(1);
					if (activity.ignoredPackages.contains(previous_pkg)) {
						previous_pkg = null;	// its detail lines that follow are skipped
						continue;
					}
					int wakeups = 0;
					final String pkg_wakeups = matcher.group(2);
					// A NumberFormatException here lands in the catch below and ends the whole
					// analysis, not just this package.
					if (pkg_wakeups != null) wakeups = Integer.parseInt(pkg_wakeups);
					else if (it.hasNext()) {
						line = it.next();
						final Matcher pkg_matcher = activity.wakeupPattern.matcher(line);
						// The line consumed here is not seen again by the loop, even if it does
						// not match; then the package's detail lines are skipped too.
						if (! pkg_matcher.find()) { previous_pkg = null; continue; }
						wakeups = Integer.parseInt(pkg_matcher.group(1));
					}
					if (wakeups < alarms_reported_min_threshold) {
						// Clearing the package makes the detail lines that follow be skipped until
						// the next header.
						previous_pkg = null;
						continue;		// Ignore packages below the threshold
					}

					// The key has the "package@process" form, with the package name also used as
					// the process name. An existing entry is reused and its alarm count is left as
					// it was.
					final String key = previous_pkg + "@" + previous_pkg;
					item = collector.get(key);
					if (item == null) {
						item = new AppAnalyzerActivity.AnalyzerItem(AppAnalyzerActivity.Type.Alarm);
						item.alarms = wakeups;
						collector.put(key, item);
					}
					continue;
				}

				// Detail lines count only after a header that was accepted.
				if (previous_pkg == null) continue;
				if (item == null) continue;

				final Matcher pkg_matcher = activity.wakeupCountPattern.matcher(line);
				if (! pkg_matcher.find()) {
					Log.w("Analyzer", "Unrecognized dump line: " + line);
					continue;
				}
				// Wakeups add up across detail lines, and the detail is rewritten each time with the
				// running total. For example, lines with 3 and 5 give details for 3 and then 8.
				item.wakeups += Integer.parseInt(pkg_matcher.group(1));
				item.withDetail(activity.getString(R.string.analysis_detail_alarm_with_wakeup,
						item.wakeups, item.alarms));
			}
		} catch (final Exception e) {
			Log.e("Analyzer", "Internal error when analyzing alarm service statistics: " + line, e);
		}
	}

	final AppAnalyzerActivity activity;
}
