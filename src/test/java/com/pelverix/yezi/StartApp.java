package com.pelverix.yezi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app the way Android does: installs the apps named in -Dapps (comma-separated; a ":stopped" suffix marks
 * one as force-stopped) as greenified apps, launches the manifest's launcher activity and prints what its laid-out
 * screen shows. Not a test: surefire runs it only when named (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test public void start() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		for (final String spec : System.getProperty("apps", "com.example.mail,com.example.chat:stopped").split(","))
			TestApps.greenify(spec.endsWith(":stopped") ? ApplicationInfo.FLAG_STOPPED : 0, spec.replace(":stopped", ""));
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		System.out.println("== " + activity.getTitle());
		final ListView list = activity.findViewById(android.R.id.list);
		TestApps.idle();	// lays the screen out
		for (int i = 0; i < list.getChildCount(); i++) {
			final View row = list.getChildAt(i);
			final TextView header = row.findViewById(R.id.header_name);
			if (header != null && header.isShown()) System.out.println("[" + header.getText() + "]");
			final TextView summary = row.findViewById(R.id.entry_summary);
			System.out.println("  " + ((TextView) row.findViewById(R.id.entry_title)).getText()
					+ (summary.getVisibility() == View.VISIBLE ? " - " + summary.getText() : ""));
		}
		final RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		final StringBuilder items = new StringBuilder("Menu:");
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (item.isVisible()) items.append(" [").append(item.getTitle()).append(']');
		}
		System.out.println(items);
	}
}
