package com.pelverix.yezi.background;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.pelverix.yezi.TestApps;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Test helper for the background jobs: the apps on the device, the screen, and the logs of the device stand-ins. */
public class Device {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Installs each package (labelled with its last name part) with the flags and greenifies it. */
	static void greenify(final int flags, final String... pkgs) {
		for (final String pkg : pkgs) {
			TestApps.install(app(), pkg, flags);
			TestApps.greenify(app(), pkg);
		}
	}

	static void screenOn(final boolean on) {
		shadowOf(app().getSystemService(android.os.PowerManager.class)).setIsInteractive(on);
	}

	static boolean isStopped(final String pkg) throws Exception {
		return (app().getPackageManager().getApplicationInfo(pkg, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intents of services started so far, of the given class. */
	static List<Intent> started(final Class<?> service) {
		final List<Intent> found = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
			if (new ComponentName(app(), service).equals(intent.getComponent())) found.add(intent);
		return found;
	}

	/** The commands that the am / pm stand-ins have logged; clear() empties the log. */
	static List<String> stubLog() throws Exception {
		final Path log = Paths.get(System.getenv("DEVICE_STUB_LOG"));
		return Files.exists(log) ? Files.readAllLines(log) : new ArrayList<String>();
	}

	static void clearStubLog() throws Exception {
		Files.deleteIfExists(Paths.get(System.getenv("DEVICE_STUB_LOG")));
	}

	/** The su stand-in denies root (exits with 1) while the file $DEVICE_STUB_LOG.deny exists. */
	static void denyRoot(final boolean deny) throws Exception {
		final Path flag = Paths.get(System.getenv("DEVICE_STUB_LOG") + ".deny");
		if (deny) Files.write(flag, new byte[0]); else Files.deleteIfExists(flag);
	}

	/** As the system does: a force-stopped app is marked FLAG_STOPPED, unless it is persistent (it comes straight back). */
	@Implements(ActivityManager.class)
	public static class StoppingActivityManager extends ShadowActivityManager {
		@Implementation @Override protected void forceStopPackage(final String pkg) {
			super.forceStopPackage(pkg);
			final ApplicationInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo;
			if ((info.flags & ApplicationInfo.FLAG_PERSISTENT) == 0) info.flags |= ApplicationInfo.FLAG_STOPPED;
		}
	}

	/** The system's sync status service (absent here): keeps the listeners, for a test to tell them of a change. */
	@Implements(ContentResolver.class)
	public static class SyncStatus extends ShadowContentResolver {
		static final List<SyncStatusObserver> listeners = new ArrayList<>();

		@Implementation protected static Object addStatusChangeListener(final int mask, final SyncStatusObserver callback) {
			listeners.add(callback);
			return callback;
		}

		@Implementation protected static void removeStatusChangeListener(final Object handle) {
			listeners.remove(handle);
		}
	}
}
