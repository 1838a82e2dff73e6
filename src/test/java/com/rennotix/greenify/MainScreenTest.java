/*
 * Checks GreenifyActivity's main list and its action menu in Robolectric. start() opens the
 * activity through its full setup lifecycle, and rows() flattens the list adapter into one string
 * so a whole screen is compared in one assertion. The second test keeps one activity and changes
 * it step by step, so each assertion depends on the menu actions before it.
 */
package com.rennotix.greenify;

import static com.rennotix.greenify.GreenifyDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.ListAdapter;

import com.pelverix.yezi.R;
import com.pelverix.yezi.TestApps;
import com.rennotix.greenify.analyzer.GreenifiedApps;
import com.rennotix.greenify.applist.AppListAdapter.AppEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GreenifyDevice.StoppingActivityManager.class)
public class MainScreenTest {

	static GreenifyActivity start() {
		return Robolectric.buildActivity(GreenifyActivity.class, new Intent(app(), GreenifyActivity.class)).setup().get();
	}

	/**
	 * Each AppEntry becomes label, '/', section title, then ": info" when info is set, and ends
	 * with ';'. For example, "chat/Postponed: Noticeable to the user;".
	 */
	static String rows(final GreenifyActivity activity) {
		final ListAdapter adapter = activity.getListAdapter();
		final StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			final AppEntry entry = (AppEntry) adapter.getItem(i);
			rows.append(entry.label).append('/').append(activity.getString(entry.section.title)).append(entry.info == null ? "" : ": " + entry.info).append(';');
		}
		return rows.toString();
	}

	@Test public void listsGreenifiedAppsBySection() {
		GreenifyDevice.greenify(0, "com.example.mail", "com.example.chat");
		GreenifyDevice.greenify(ApplicationInfo.FLAG_STOPPED, "com.example.news");
		// This package is greenified but never installed, and the expected rows leave it out.
		TestApps.greenify(app(), "com.example.gone");	// not installed
		// A foreground process for chat is what puts it in Postponed with the foreground note.
		// news, installed with FLAG_STOPPED, shows as Hibernated, and mail stays Pending.
		final ActivityManager.RunningAppProcessInfo chat = new ActivityManager.RunningAppProcessInfo("com.example.chat", 42, new String[] { "com.example.chat" });
		chat.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(chat));

		assertEquals("chat/Postponed: Noticeable to the user;mail/Pending;news/Hibernated;", rows(start()));
	}

	@Test public void menuHibernatesRemovesAndPausesTheService() throws Exception {
		GreenifyDevice.greenify(0, "com.example.mail", "com.example.chat");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final GreenifyActivity activity = start();
		// Position 1 is mail, the second row, as the assertion after the rest action shows.
		activity.getListView().setItemChecked(1, true);
		assertTrue(GreenifyDevice.select(activity, R.id.action_rest));
		// The rest action's outcome is checked only after GreenifyDevice.idle().
		GreenifyDevice.idle();
		assertTrue(GreenifyDevice.isStopped("com.example.mail"));
		assertEquals("chat/Pending;mail/Hibernated;", rows(activity));

		// Once mail is hibernated, position 0 is still chat, the row that is removed here.
		activity.getListView().setItemChecked(0, true);
		assertTrue(GreenifyDevice.select(activity, R.id.action_remove));
		assertFalse(new GreenifiedApps(app()).contains("com.example.chat"));
		assertEquals("mail/Hibernated;", rows(activity));

		// Disabling the service also changes the activity's title, which the last assertion
		// checks.
		assertTrue(GreenifyDevice.select(activity, R.id.menu_disable_service));
		assertFalse(CleanerService.isEnabled(app()));
		assertEquals(app().getString(R.string.app_title_service_disabled), activity.getTitle());
	}
}
