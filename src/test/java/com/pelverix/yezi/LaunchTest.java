/*
 * Robolectric test that resolves the launcher activity from the package manager's launch intent
 * and checks that it lists the greenified apps: a running one under the pending header and a
 * stopped one under the hibernated header.
 */
package com.pelverix.yezi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelverix.yezi.adapter.AppListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test public void launcherActivityListsTheGreenifiedApps() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		TestApps.greenify(0, "com.example.mail");
		// FLAG_STOPPED marks chat as already stopped, while mail with no flags counts as running.
		TestApps.greenify(ApplicationInfo.FLAG_STOPPED, "com.example.chat");
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the launch intent, so the test follows whichever activity
		// the manifest marks as launcher.
		final Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		final ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
		// Mail comes before chat because the pending section comes before the hibernated one.
		assertEquals(2, adapter.getCount());
		assertEquals("mail", ((AppListAdapter.AppEntry) adapter.getItem(0)).label);
		assertEquals("chat", ((AppListAdapter.AppEntry) adapter.getItem(1)).label);
		final ListView list = activity.findViewById(android.R.id.list);
		// Both section headers must be present in the list.
		assertNotNull(TestApps.header(list, activity.getString(R.string.section_pending)));
		assertNotNull(TestApps.header(list, activity.getString(R.string.section_hibernated)));
	}
}
