/*
 * Lists running services that were started, are not in the foreground, have no bound client and
 * have been active for at least a minute. Each one is added as a Service entry with its age and
 * pid. Every service of a non-ignored package is passed to markSeen, whether it is kept or not.
 */
package com.pelverix.yezi;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import com.rennotix.common.util.TimeFormatter;

import java.util.Map;

class RunningServicesAnalyzer extends AppAnalyzerActivity.AppScanner {

    RunningServicesAnalyzer(final AppAnalyzerActivity outer, final AppAnalyzerActivity activity, final boolean needsRoot,
                            final boolean markListed) {
        outer.super(needsRoot, markListed);
        this.activity = activity;
    }

    @Override protected void scan(final Map entries) {
        final long now = SystemClock.elapsedRealtime();
        final ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
            final String pkg = service.service.getPackageName();
            if (activity.ignoredPackages.contains(pkg)) continue;
            // Entries are keyed by package and process name, so services sharing a process
            // overwrite one another's entry.
            final String key = pkg + '@' + service.process;
            if (service.foreground || ! service.started || service.clientPackage != null) {
                markSeen(key);
                continue;
            }
            // activeSince uses the elapsed-realtime clock, the same clock as now; a service active
            // for 90500 ms gives 90 s and is kept.
            final long seconds = (now - service.activeSince) / 1000;
            if (seconds < 60) {        // Service started less than a minute ago.
                markSeen(key);
                continue;
            }
            entries.put(key, new AppAnalyzerActivity.ProcessEntry(AppAnalyzerActivity.Type.Service).setDetail("(" + TimeFormatter.format(null, seconds) + ")").setPid(service.pid));
            markSeen(key);
        }
    }
    final AppAnalyzerActivity activity;
}
