/*
 * Adds each running app process reported by ActivityManager to the collector as a Recent item
 * carrying the process pid. Packages in ignoredPackages are skipped.
 */
package com.rennotix.greenify;

import android.app.Activity;
import android.app.ActivityManager;

import java.util.Map;

class RunningProcessAnalyzer extends AppAnalyzerActivity.Analyzer {

	RunningProcessAnalyzer(final AppAnalyzerActivity activity, final boolean needs_root, final boolean mark_listed) {
		activity.super(needs_root, mark_listed);
		this.activity = activity;
	}

	@Override protected void analyze(final Map<String, AppAnalyzerActivity.AnalyzerItem> collector) {
		final ActivityManager am = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);

		/*
		 * Running processes
		 */
		for (final ActivityManager.RunningAppProcessInfo proc : am.getRunningAppProcesses()) {
			// One item is shared by all packages of a process and stored under
			// package@processName. A put replaces any item already under that key. For example,
			// process proc with packages a and b yields keys a@proc and b@proc, both pointing to
			// the same item.
			final AppAnalyzerActivity.AnalyzerItem item = new AppAnalyzerActivity.AnalyzerItem(AppAnalyzerActivity.Type.Recent).setPid(proc.pid);
			for (final String pkg : proc.pkgList) {
				if (! activity.ignoredPackages.contains(pkg))
					collector.put(pkg + "@" + proc.processName, item);
			}
		}
	}

	final AppAnalyzerActivity activity;
}
