/*
 * Checks three start-up paths. The boot broadcast must start CleanerService with update set. The
 * manifest's backup agent must register one shared-preferences helper for each of the two
 * preference files. The manifest must also name GreenifyApplication as the application class.
 */
package com.pelverix.yezi.background;

import static com.pelverix.yezi.background.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupAgentHelper;
import android.content.Intent;

import com.pelverix.yezi.CleanerService;
import com.pelverix.yezi.GreenifyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test public void bootStartsTheCleaner() {
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Device.idle();
		assertTrue(Device.started(CleanerService.class).get(0).getBooleanExtra("update", false));
	}

	@Test public void theBackupAgentBacksUpTheTwoPreferenceFiles() throws Exception {
		// The agent class comes from the manifest's backupAgentName and is attached by reflection
		// to the application context, which onCreate needs before it registers its helpers.
		final BackupAgentHelper agent = (BackupAgentHelper) Class.forName(app().getApplicationInfo().backupAgentName).newInstance();
		ReflectionHelpers.callInstanceMethod(agent, "attach", ReflectionHelpers.ClassParameter.from(android.content.Context.class, app()));
		agent.onCreate();
		final Map<String, ?> helpers = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(agent, "getDispatcher"), "mHelpers");
		assertEquals(new TreeSet<>(java.util.Arrays.asList("analyzer-whitelist", "greenfied_apps")), helpers.keySet());
		// Each helper key must equal the first preference group it backs up, so every key maps to
		// the file of the same name.
		for (final Map.Entry<String, ?> helper : helpers.entrySet())
			assertEquals(helper.getKey(), ((String[]) ReflectionHelpers.getField(helper.getValue(), "mPrefGroups"))[0]);
	}

	@Test public void theManifestStartsTheApplication() {
		assertTrue(app() instanceof GreenifyApplication);
	}
}
