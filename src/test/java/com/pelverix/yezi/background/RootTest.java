/*
 * Runs the app's root-dependent paths under Robolectric with two shadows that make the package and
 * activity managers reject privileged calls. Each operation therefore has to fall back to shell
 * commands, and the test reads their text back from Device.stubLog. Each test starts from an empty
 * log. Teardown grants root again, clears WorkingModeDetector's cached rootState and resets
 * Hibernation's forceStopUnsupported flag, because these static fields would otherwise carry over
 * into the next test in the same process.
 */
package com.pelverix.yezi.background;

import static com.pelverix.yezi.background.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.pelverix.yezi.GreenifyActivity;
import com.pelverix.yezi.WorkingModeDetector;
import com.pelverix.yezi.core.BlockingManager;
import com.pelverix.yezi.core.Hibernation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;

/** An app without system privileges: the framework refuses, and the jobs go through the root shell (stubs/bin/su). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RootTest.UnprivilegedPackageManager.class, RootTest.UnprivilegedActivityManager.class })
public class RootTest {

	@Before public void setUp() throws Exception {
		// Empties the command log so each test's log assertions see only the commands that test
		// triggered.
		Device.clearStubLog();
	}

	@After public void tearDown() throws Exception {
		// @After runs even when a test fails midway, so a test that denied root or set static
		// flags cannot leave them for the next test.
		Device.denyRoot(false);
		resetWorkingMode();
		ReflectionHelpers.setStaticField(Hibernation.class, "forceStopUnsupported", false);	// kept for the process's life
	}

	private static void resetWorkingMode() {
		// Nulling rootState makes the next isRestricted call work out the mode again instead of
		// reusing the cached answer; the first test depends on this to get a different result
		// after denyRoot.
		ReflectionHelpers.setStaticField(WorkingModeDetector.class, "rootState", null);
	}

	private static boolean isRestricted() {
		// Calls WorkingModeDetector.isRestricted by reflection with the application context; the
		// first test shows its result is the inverse of the rootState it caches.
		return ReflectionHelpers.callStaticMethod(WorkingModeDetector.class, "isRestricted", ClassParameter.from(Context.class, app()));
	}

	// With root granted the detector reports unrestricted and caches TRUE; after the cache is
	// cleared and root is denied it reports restricted and caches FALSE, so the answer comes from
	// the shell rather than from a fixed default.
	@Test public void rootOrRestrictedModeIsToldByTheShell() throws Exception {
		assertFalse(isRestricted());
		assertEquals(Boolean.TRUE, ReflectionHelpers.getStaticField(WorkingModeDetector.class, "rootState"));
		resetWorkingMode();
		Device.denyRoot(true);
		assertTrue(isRestricted());
		assertEquals(Boolean.FALSE, ReflectionHelpers.getStaticField(WorkingModeDetector.class, "rootState"));
	}

	// The framework refuses to toggle another package's component, so block and unblock issue one
	// disable and one enable command, which the log shows in that order; unblock returns the class
	// names it re-enabled.
	@Test public void componentsAreBlockedAndReenabledWithPm() throws Exception {
		final BlockingManager blocking = new BlockingManager(app());
		final ComponentName push = new ComponentName("com.example.mail", "com.example.mail.Push");
		assertTrue(blocking.block(push));
		assertEquals(Collections.singleton("com.example.mail.Push"), blocking.unblock("com.example.mail"));
		assertFalse(blocking.isBlocked("com.example.mail"));
		assertEquals(Arrays.asList("disable com.example.mail/com.example.mail.Push", "enable com.example.mail/com.example.mail.Push"), Device.stubLog());

		Device.denyRoot(true);
		// With root denied, block returns false and nothing is recorded as blocked.
		assertFalse(blocking.block(push));
		assertFalse(blocking.isBlocked("com.example.mail"));
		Device.denyRoot(false);
		assertTrue(blocking.block(push));
		// Blocks with root, then denies root so the unblock below fails after the block was
		// already recorded: unblock returns null and the package still reads as blocked.
		Device.denyRoot(true);
		assertNull(blocking.unblock("com.example.mail"));
		assertTrue(blocking.isBlocked("com.example.mail"));
	}

	// forceStopPackage always throws here, so hibernation has to send a force-stop command through
	// the shell; the returned list still names the package.
	@Test public void hibernationFallsBackToAmForceStop() throws Exception {
		Device.greenify(0, "com.example.mail");
		assertEquals(Collections.singletonList("com.example.mail"), Hibernation.hibernatePackages(app(), Arrays.asList("com.example.mail")));	// the stand-in stops nothing
		assertEquals(Arrays.asList("force-stop com.example.mail"), Device.stubLog());
	}

	@Test public void theMainScreenGrantsItselfReadLogs() throws Exception {
		Device.greenify(0, "com.example.mail");
		Robolectric.buildActivity(GreenifyActivity.class).setup();
		final String grant = "grant com.pelverix.yezi android.permission.READ_LOGS";	// run on a background thread
		// Polls the log up to 100 times at 100 ms, about 10 s in all, before the final assertion.
		for (int i = 0; i < 100 && ! Device.stubLog().contains(grant); i++) Thread.sleep(100);
		assertTrue(Device.stubLog().contains(grant));
	}

	// Allows enabled-state changes only on the app's own components; any other package's
	// component, and every call to clear preferred activities, throws SecurityException. READ_LOGS
	// always reads as denied, while other permissions go to the normal shadow.
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class UnprivilegedPackageManager extends ShadowApplicationPackageManager {
		@Implementation @Override protected void setComponentEnabledSetting(final ComponentName component, final int state, final int flags) {
			if (! "com.pelverix.yezi".equals(component.getPackageName())) throw new SecurityException("not a system app");
			super.setComponentEnabledSetting(component, state, flags);
		}

		@Implementation @Override protected void clearPackagePreferredActivities(final String pkg) {
			throw new SecurityException("not a system app");
		}

		@Implementation @Override protected int checkPermission(final String permission, final String pkg) {
			return "android.permission.READ_LOGS".equals(permission) ? PackageManager.PERMISSION_DENIED : super.checkPermission(permission, pkg);
		}
	}

	// Refuses every force-stop, so Hibernation must take the shell path.
	@Implements(ActivityManager.class)
	public static class UnprivilegedActivityManager extends ShadowActivityManager {
		@Implementation @Override protected void forceStopPackage(final String pkg) {
			throw new SecurityException("not a system app");
		}
	}
}
