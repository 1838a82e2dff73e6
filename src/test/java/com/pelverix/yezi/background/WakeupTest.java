/*
 * Sends a wake-up broadcast for greenified mail whose waking uid belongs to chat. The cleaner must
 * be started with update false, and the main list must show mail's entry naming chat and the
 * seconds since the wake-up.
 */
package com.pelverix.yezi.background;

import static com.pelverix.yezi.background.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelverix.yezi.CleanerService;
import com.pelverix.yezi.GreenifyActivity;
import com.pelverix.yezi.adapter.AppListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WakeupTest {

	@Test public void aWakeupIsRecordedStartsTheCleanerAndShowsInTheList() throws Exception {
		Device.greenify(0, "com.example.mail");
		Device.greenify(0, "com.example.chat");	// the waker, not greenified below
		// Taking chat out of greenfied_apps leaves only mail greenified, which is why the list
		// below holds exactly one entry.
		app().getSharedPreferences("greenfied_apps", 0).edit().remove("com.example.chat").commit();
		// Maps uid 10042, sent below as the waker's uid, to chat so the entry can name the waker
		// by label.
		shadowOf(app().getPackageManager()).setPackagesForUid(10042, "com.example.chat");

		app().sendBroadcast(new Intent("com.pelverix.yezi.ACTION_APP_WAKEUP").putExtra("package", "com.example.mail")
				.putExtra("pid", 4321).putExtra("uid", 10042).putExtra("type", "service").putExtra("component", "com.example.mail/.SyncService"));
		Device.idle();
		assertFalse(Device.started(CleanerService.class).get(0).getBooleanExtra("update", true));

		final GreenifyActivity main = Robolectric.buildActivity(GreenifyActivity.class).setup().get();
		final ListAdapter list = ((ListView) main.findViewById(android.R.id.list)).getAdapter();
		assertEquals(1, list.getCount());
		final String info = ((AppListAdapter.AppEntry) list.getItem(0)).info;
		// \d+s accepts any number of elapsed seconds, since the time between the broadcast and the
		// list being built is not fixed.
		assertTrue(info, info.matches("Woken by chat \\d+s ago"));
	}
}
