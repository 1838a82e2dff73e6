/*
 * Accepts sysfs entries such as "cpu0" or "cpu7", where a digit follows "cpu", and rejects
 * "cpufreq" and "cpuidle".
 */
package com.rennotix.greenify.analyzer;

import java.io.File;
import java.io.FileFilter;

class CpuDirFilter implements FileFilter
{
	@Override
	public boolean accept(final File pathname)
	{
		final String name = pathname.getName();
		return name.startsWith("cpu") && Character.isDigit(name.charAt(3));
	}
}
