/*
 * Static checks that classify the device as low on RAM or low-end, based on the platform's memory
 * flags and the CPU core count.
 */
package com.rennotix.greenify.analyzer;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;

public class DeviceSpec
{

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean isLowRamDevice(final Context context)
	{
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Before KitKat, a per-app memory class of 32 MB or less counts as low RAM.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? am.isLowRamDevice()
				: am.getMemoryClass() <= 32;
	}

	public static boolean isLowEndDevice()
	{
		// Both the runtime processor count and the sysfs core count must be at most one, so a
		// second core reported by either source rules out low-end.
		return Runtime.getRuntime().availableProcessors() <= 1
				&& getCpuCoreCount() <= 1;
	}

	public static int getCpuCoreCount()	// Count the "cpuN" entries under sysfs.
	{
		try
		{
			final File dir = new File("/sys/devices/system/cpu/");
			// listFiles returns null when the directory cannot be read. The resulting
			// NullPointerException lands in the fallback below.
			return dir.listFiles(new CpuDirFilter()).length;
		}
		catch (final Exception e)
		{	// If failed, falls back to the number of available processors.
			Log.e("DeviceSpec", "Cannot detect accurate number of CPU cores", e);
			return Runtime.getRuntime().availableProcessors();
		}
	}

}
