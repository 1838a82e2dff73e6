package com.pelverix.yezi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.yezi.adapter.AppListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app the way Android does: installs the apps named in -Dapps (comma-separated; a ":stopped" suffix marks
 * one as force-stopped) as greenified apps, launches the manifest's launcher activity and prints what its screen
 * shows. Not a test: surefire runs it only when named (see README).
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
		final AppListAdapter adapter = (AppListAdapter) list.getAdapter();
		long section = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getHeaderId(i) != section) {
				section = adapter.getHeaderId(i);
				System.out.println("[" + ((TextView) adapter.getHeaderView(i, null, list).findViewById(R.id.header_name)).getText() + "]");
			}
			final View row = adapter.getView(i, null, list);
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
