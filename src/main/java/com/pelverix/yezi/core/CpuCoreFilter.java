package com.pelverix.yezi.core;

import java.io.File;
import java.io.FileFilter;

/** File filter for detecting individual cores for CPU. */
class CpuCoreFilter implements FileFilter {
    @Override
    public boolean accept(final File pathname) {
        final String path = pathname.getName();
        // Matches cpu0, cpu1 and so on. The digit check rejects cpufreq and cpuidle.
        return path.startsWith("cpu") && Character.isDigit(path.charAt(3));
    }
}
