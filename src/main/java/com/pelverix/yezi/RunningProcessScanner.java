/*
 * Scanner that adds one map entry for each package in each running process, unless
 * activity.listedPackages already holds that package. Every entry is a Recent ProcessEntry
 * carrying the process pid.
 */
package com.pelverix.yezi;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Map;

class RunningProcessScanner extends AppAnalyzerActivity.AppScanner {

    @Override protected void scan(final Map entries) {
        final ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            final AppAnalyzerActivity.ProcessEntry entry = new AppAnalyzerActivity.ProcessEntry(AppAnalyzerActivity.Type.Recent).setPid(process.pid);
            for (final String pkg : process.pkgList)    // More than one package might share the same process.
                if (! activity.listedPackages.contains(pkg))
                    entries.put(pkg + '@' + process.processName, entry);
        }
    }

    RunningProcessScanner(final AppAnalyzerActivity outer, final AppAnalyzerActivity activity, final boolean needsRoot, final boolean markListed) {
        // AppScanner is an inner class, so it needs an enclosing AppAnalyzerActivity instance,
        // which outer supplies.
        outer.super(needsRoot, markListed);
        this.activity = activity;
    }

    final AppAnalyzerActivity activity;
}
