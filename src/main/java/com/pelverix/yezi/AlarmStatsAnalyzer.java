/*
 * Scans the alarm service dump for packages whose alarm time reaches a threshold that grows with
 * uptime, and records each one as an Alarm entry with its summed wakeups. Lines before the stats
 * header are skipped. A matching stat line opens a package, and the wakeup lines after it add to
 * that package's entry until the next stat line. Any exception stops the scan and is logged with
 * the line being read.
 */
package com.pelverix.yezi;

import android.os.SystemClock;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

class AlarmStatsAnalyzer extends AppAnalyzerActivity.AppScanner {

    AlarmStatsAnalyzer(final AppAnalyzerActivity outer, final AppAnalyzerActivity activity, final boolean needsRoot,
                       final boolean markListed) {
        outer.super(needsRoot, markListed);
        this.activity = activity;
    }

    @Override protected void scan(final Map entries) {
        // One per four hours since boot, plus one.
        final long heartbeatSeconds = SystemClock.elapsedRealtime() / 1000 / 3600 / 4 + 1;
        // Declared outside the try so the error log can show the line that failed.
        String line = null;
        try {
            final List<String> dump = AppAnalyzerActivity.dumpLines(activity, "alarm");
            boolean stats = false;
            // pkg marks whether the lines that follow belong to a kept package; entry is the entry
            // those lines add wakeups to.
            String pkg = null;
            AppAnalyzerActivity.ProcessEntry entry = null;

            for (final Iterator<String> iterator = dump.iterator(); iterator.hasNext();) {
                line = iterator.next();
                if (! stats) {
                    if (line.trim().startsWith("Alarm Stats")) stats = true;
                    continue;
                }
                final Matcher stat = activity.alarmPattern.matcher(line);
                if (stat.find()) {
                    pkg = stat.group(1);
                    // Clearing pkg for an ignored package makes its wakeup lines be skipped too.
                    if (activity.ignoredPackages.contains(pkg)) { pkg = null; continue; }
                    final String id = stat.group(2);
                    int alarmSeconds = 0;
                    // Seconds come from the stat line itself or, failing that, from the next line.
                    // A next line that does not match is skipped along with the package's lines,
                    // and with no next line the value stays 0.
                    if (id != null) alarmSeconds = Integer.parseInt(id);
                    else if (iterator.hasNext()) {
                        line = iterator.next();
                        final Matcher statDuration = activity.alarmTimePattern.matcher(line);
                        if (! statDuration.find()) { pkg = null; continue; }
                        alarmSeconds = Integer.parseInt(statDuration.group(1));
                    }
                    // With 10 hours of uptime the threshold is 36000 s / 3600 / 4 + 1 = 3, so only
                    // alarm totals of 3 seconds or more are kept; clearing pkg skips the package's
                    // wakeup lines.
                    if (alarmSeconds < heartbeatSeconds) {
                        pkg = null;
                        continue;
                    }
                    // The key joins the package name with itself around '@'. A package seen again
                    // reuses its entry and keeps the first alarm time.
                    final String key = pkg + '@' + pkg;
                    entry = (AppAnalyzerActivity.ProcessEntry) entries.get(key);
                    if (entry == null) {
                        entries.put(key, entry = new AppAnalyzerActivity.ProcessEntry(AppAnalyzerActivity.Type.Alarm));
                        entry.alarmTime = alarmSeconds;
                    }
                    continue;
                }
                // Lines after a rejected or ignored stat line are dropped here.
                if (pkg == null) continue;
                if (entry == null) continue;
                final Matcher wakelockStat = activity.wakeupPattern.matcher(line);
                if (wakelockStat.find()) {
                    // Wakeups add up across lines, and the detail text is rebuilt each time from
                    // the running total and the stored alarm time.
                    entry.wakeups += Integer.parseInt(wakelockStat.group(1));
                    entry.setDetail(activity.getString(R.string.analysis_detail_alarm_with_wakeup, entry.wakeups, entry.alarmTime));
                } else Log.w("Analyzer", "Unrecognized dump line: " + line);
            }
        } catch (final Exception e) {
            Log.e("Analyzer", "Internal error when analyzing alarm service statistics: " + line, e);
        }
    }

    final AppAnalyzerActivity activity;

}
