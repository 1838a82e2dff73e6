package com.pelverix.yezi.core;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;

/** Utilities for specific device */
public class DeviceSpec {

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean isLowRamDevice(final Context context) {
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Before KitKat, a per-app memory class of 32 MB or less counts as low RAM.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? am.isLowRamDevice() : am.getMemoryClass() <= 32;
	}

	/** Whether the device has only a single CPU core */
	public static boolean isLowEndDevice() {
        // Both counts must be at most 1, so either one reporting more cores rules it out.
        return Runtime.getRuntime().availableProcessors() <= 1 && getCpuCoreCount() <= 1;
	}

	/** Get the number of CPU cores, which could be different from [Runtime.getRuntime().availableProcessors()] */
	public static int getCpuCoreCount() {
	    try {
	        // An unreadable directory makes listFiles return null. The resulting exception falls
	        // back to the runtime count.
	        return new File("/sys/devices/system/cpu/").listFiles(new CpuCoreFilter()).length;
	    } catch(final Exception e) {
	        Log.e("DeviceSpec", "Cannot detect accurate number of CPU cores", e);
			return Runtime.getRuntime().availableProcessors();
	    }
	}

}
