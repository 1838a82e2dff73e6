/*
 * Analyzer pass that lists long-running background services. It reads the running services from
 * the activity manager and skips those in ignored packages. It records each started, unbound,
 * non-foreground service that has been active for at least a minute, with its formatted duration
 * and pid. Every service that is not skipped is marked scanned, whether it was recorded or not.
 */
package com.rennotix.greenify;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.os.SystemClock;

import com.rennotix.common.util.TimeFormatter;

import java.util.List;
import java.util.Map;

class RunningServicesScanner extends AppAnalyzerActivity.Analyzer {

	@SuppressWarnings("NewApi") @Override
	protected void analyze(final Map<String, AppAnalyzerActivity.AnalyzerItem> exported_services) {
		final long now = SystemClock.elapsedRealtime();
		// Integer.MAX_VALUE as the limit asks for every running service.
		final List<RunningServiceInfo> running_services = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);
		for (final RunningServiceInfo service : running_services) {
			final String pkg = service.service.getPackageName();
			if (activity.ignoredPackages.contains(pkg))
				continue;

			// Services of one package in one process share this key, so a later one overwrites an
			// earlier entry.
			final String cs = pkg + "@" + service.process;
			// Only started background services not bound by any client
			if (! service.foreground && service.started && service.clientPackage == null) {
				// activeSince is in elapsedRealtime milliseconds like now; for example, 150000 ms
				// elapsed gives 150 s, which passes the 60 s threshold.
				final long duration = (now - service.activeSince) / 1000;
				if (duration >= 60) {
					exported_services.put(cs, new AppAnalyzerActivity.AnalyzerItem(AppAnalyzerActivity.Type.Service)
							.withDetail("(" + TimeFormatter.format(null, duration) + ")")
							.setPid(service.pid));
					markScanned(cs);
				} else markScanned(cs);
			} else markScanned(cs);
		}
	}

	RunningServicesScanner(final AppAnalyzerActivity outer, final AppAnalyzerActivity activity, final boolean needs_root, final boolean mark_listed) {
		outer.super(needs_root, mark_listed);
		this.activity = activity;
	}

	final AppAnalyzerActivity activity;
}
