package com.pelverix.yezi;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the apps on the device, as a user's device would have them, and what the system does to them; the list headers and dialog buttons a user sees and taps. */
public class TestApps {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Installs a package labelled with its last name part; flags go to its ApplicationInfo (e.g. FLAG_STOPPED). */
	public static ApplicationInfo install(final Context context, final String pkg, final int flags) {
		final PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
		info.applicationInfo.flags = flags;
		shadowOf(context.getPackageManager()).installPackage(info);
		return info.applicationInfo;
	}

	/** Stores the package as greenified, the way GreenifiedApps keeps it. */
	public static void greenify(final Context context, final String pkg) {
		context.getSharedPreferences("greenfied_apps", Context.MODE_PRIVATE).edit().putString(pkg, pkg.substring(pkg.lastIndexOf('.') + 1)).commit();
	}

	/** Installs each package with the flags and greenifies it. */
	public static void greenify(final int flags, final String... pkgs) {
		for (final String pkg : pkgs) {
			install(app(), pkg, flags);
			greenify(app(), pkg);
		}
	}

	public static boolean isStopped(final String pkg) throws Exception {
		return (app().getPackageManager().getApplicationInfo(pkg, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lays the list out and returns its header that shows the title, or null if none shows it. */
	public static View header(final ListView list, final String title) {
		idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			final TextView name = list.getChildAt(i).findViewById(R.id.header_name);
			if (name != null && name.isShown() && title.equals(name.getText().toString())) return (View) name.getParent();
		}
		return null;
	}

	/** Presses the button of the dialog shown last, then runs what it posted. */
	public static void press(final int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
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
		public static final List<SyncStatusObserver> listeners = new ArrayList<>();

		@Implementation protected static Object addStatusChangeListener(final int mask, final SyncStatusObserver callback) {
			listeners.add(callback);
			return callback;
		}

		@Implementation protected static void removeStatusChangeListener(final Object handle) {
			listeners.remove(handle);
		}
	}
}
