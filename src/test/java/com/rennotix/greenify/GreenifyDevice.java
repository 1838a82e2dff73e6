package com.rennotix.greenify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.pelverix.yezi.TestApps;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContentResolver;

/** Test helper for this copy: the apps on the device, menus, and force-stops as the system does them. */
public class GreenifyDevice {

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

	static boolean isStopped(final String pkg) throws Exception {
		return (app().getPackageManager().getApplicationInfo(pkg, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the activity's options menu as the action bar would, and selects the item. */
	static boolean select(final Activity activity, final int itemId) {
		final Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		final MenuItem item = menu.findItem(itemId);
		return item.isVisible() && activity.onOptionsItemSelected(item);
	}

	/** The intent of the next activity the app started. */
	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** As the system does: a force-stopped app is marked FLAG_STOPPED. */
	@Implements(ActivityManager.class)
	public static class StoppingActivityManager extends ShadowActivityManager {
		@Implementation @Override protected void forceStopPackage(final String pkg) {
			super.forceStopPackage(pkg);
			shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.flags |= ApplicationInfo.FLAG_STOPPED;
		}
	}

	/** The system's sync status service (absent here): a listener is taken and never told. */
	@Implements(ContentResolver.class)
	public static class SyncStatus extends ShadowContentResolver {
		@Implementation protected static Object addStatusChangeListener(final int mask, final SyncStatusObserver callback) {
			return callback;
		}

		@Implementation protected static void removeStatusChangeListener(final Object handle) {}
	}
}
