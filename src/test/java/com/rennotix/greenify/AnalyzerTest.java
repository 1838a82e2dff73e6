/*
 * Sets up a device where each kind of background activity the analyzer reports is present once: a
 * started service running for two minutes, an alarm dump with wakeups, a receiver for connectivity
 * changes, and a running process. It then opens the analyzer from the main screen's add menu. It
 * checks the labels, section titles and details of the rows, and the section tip toast. Picking
 * two rows must return their packages as intent categories, which the main screen then greenifies
 * and hibernates. AsyncTask work runs inline so the list is filled before it is read.
 */
package com.rennotix.greenify;

import static com.rennotix.greenify.GreenifyDevice.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GreenifyDevice.StoppingActivityManager.class)
public class AnalyzerTest {

	@Test public void addListsCandidatesBySectionAndGreenifiesThePickedOnes() throws Exception {
		for (final String pkg : new String[] { "com.example.music", "com.example.alarmy", "com.example.net", "com.example.game" })
			TestApps.install(app(), pkg, 0);
		GreenifyDevice.greenify(0, "com.example.mail");		// already greenified: not listed
		final ActivityManager am = app().getSystemService(ActivityManager.class);
		final ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName("com.example.music", "com.example.music.Player");
		service.process = "com.example.music";
		service.started = true;
		// activeSince two minutes before now yields the (2m 0s) detail asserted below.
		service.activeSince = SystemClock.elapsedRealtime() - 120_000;
		shadowOf(am).setServices(Arrays.asList(service));
		// Game is running with no other signal, so it lands in the recently-running section; mail
		// is running too but is left out because it is already greenified.
		shadowOf(am).setProcesses(Arrays.asList(new ActivityManager.RunningAppProcessInfo("com.example.game", 7, new String[] { "com.example.game" }),
				new ActivityManager.RunningAppProcessInfo("com.example.mail", 8, new String[] { "com.example.mail" })));
		// The alarm dump is written to the file named by the DUMPSYS_ALARM environment variable;
		// alarmy's lines give 5 alarms and 9 wakeups, the two arguments of the expected detail
		// string.
		Files.write(Paths.get(System.getenv("DUMPSYS_ALARM")), Arrays.asList("Alarm Stats:",
				"  com.example.alarmy +1s5ms running, 9 wakeups:", "    +1s5ms 3 wakes 5 alarms, last -1m: *walarm*:com.example.alarmy.SYNC",
				"  com.example.mail +1s running, 7 wakeups:", "    +1s 7 wakes 7 alarms, last -1m: *walarm*:com.example.mail.SYNC"));	// ignored: not added to alarmy
		final ResolveInfo receiver = new ResolveInfo();
		receiver.activityInfo = new ActivityInfo();
		receiver.activityInfo.packageName = "com.example.net";
		receiver.activityInfo.name = "com.example.net.NetReceiver";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION), receiver);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		final GreenifyActivity main = MainScreenTest.start();
		assertTrue(GreenifyDevice.select(main, R.id.action_add));
		final Intent add = GreenifyDevice.nextStarted();
		final AppAnalyzerActivity analyzer = Robolectric.buildActivity(AppAnalyzerActivity.class, add).setup().get();
		GreenifyDevice.idle();
		final ListView list = analyzer.getListView();
		final StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			final AppEntry entry = (AppEntry) list.getItemAtPosition(i);
			rows.append(entry.label).append('/').append(analyzer.getString(entry.section.title)).append(": ").append(entry.info).append(';');
		}
		// Rows come in section order: service, alarm, system event, running. Game has no detail,
		// so its info appends as the text null.
		assertEquals("music/Running in background: (2m 0s);alarmy/Frequent wake-ups: " + analyzer.getString(R.string.analysis_detail_alarm_with_wakeup, 5, 9) + ";"
				+ "net/Started by system events: Network changes;game/Running recently: null;", rows.toString());

		// Tapping the tip on the service section's header shows that section's explanation as a
		// toast.
		TestApps.header(list, analyzer.getString(R.string.section_service)).findViewById(R.id.header_tip).performClick();
		assertEquals(analyzer.getString(R.string.section_service_tip), ShadowToast.getTextOfLatestToast());

		// Positions 0 and 3 are music and game in the row order asserted above.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 3, 0);
		assertTrue(GreenifyDevice.select(analyzer, R.id.action_add));
		assertEquals(Activity.RESULT_OK, shadowOf(analyzer).getResultCode());
		final Intent picked = shadowOf(analyzer).getResultIntent();
		// Categories form a set, so the picked packages compare without regard to order.
		assertEquals(new HashSet<>(Arrays.asList("com.example.music", "com.example.game")), picked.getCategories());

		// Passing the result to the main screen under the original add intent greenifies both
		// picks; isStopped then confirms music was hibernated.
		shadowOf(main).receiveResult(add, Activity.RESULT_OK, picked);
		GreenifyDevice.idle();
		assertTrue(new GreenifiedApps(app()).getPackageNames().containsAll(picked.getCategories()));
		assertTrue(GreenifyDevice.isStopped("com.example.music"));
	}
}
