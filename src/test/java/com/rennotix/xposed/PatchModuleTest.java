/*
 * Tests how PatchModule loads patch classes against on/off flags read from a shared-preferences
 * XML. savePrefs writes that file under a temporary data directory and points xposed.datadir at
 * it. load() builds a module named "test" and hands it a load of the "android" package, which
 * applies the enabled patches. Every patch hooks shout(), so the number of '!' in callShout()
 * counts the hooks applied. unhookAll() disables each group afterwards, since a hook on this
 * static method would otherwise reach the next test.
 */
package com.rennotix.xposed;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** PatchModule logs through android.util.Log, hence Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class PatchModuleTest {

	/**
	 * Returns its argument unchanged, so any '!' in the result comes from a hook.
	 */
	public static String shout(final String s) { return s; }

	/** Appends "!" to shout()'s result. */
	abstract static class Exclaim extends Patch {
		@Override protected void apply(final String packageName) {
			findMethod(PatchModuleTest.class.getName(), "shout", String.class).with(new XC_MethodHook() {
				@Override protected void afterHookedMethod(final MethodHookParam param) {
					param.setResult(param.getResult() + "!");
				}
			});
		}
	}
	/**
	 * On and AlsoOn return the same name, so both fall under the one "on" preference as a single
	 * group.
	 */
	public static class On extends Exclaim { @Override protected String getName() { return "on"; } }
	public static class AlsoOn extends Exclaim { @Override protected String getName() { return "on"; } }
	public static class Off extends Exclaim { @Override protected String getName() { return "off"; } }
	public static class Dot extends Exclaim { @Override protected String getName() { return ".dot"; } }

	@Rule public final TemporaryFolder dataDir = new TemporaryFolder();
	private PatchModule module;

	@Before
	public void savePrefs() throws Exception {
		// The "test" segment matches the name given to PatchModule in load(). The file sets "on"
		// to true and both "off" and ".dot" to false.
		final File prefs = new File(dataDir.getRoot(), "test/shared_prefs/test_preferences.xml");
		prefs.getParentFile().mkdirs();
		Files.writeString(prefs.toPath(), "<map><boolean name=\"on\" value=\"true\" />"
			+ "<boolean name=\"off\" value=\"false\" /><boolean name=\".dot\" value=\"false\" /></map>");
		System.setProperty("xposed.datadir", dataDir.getRoot().getPath());
	}

	@After
	public void unhookAll() {
		if (module != null) module.getPatches().keySet().forEach(module::disablePatch);
	}

	private void load(final Class... patchClasses) {
		module = new PatchModule(patchClasses, "test") {};
		final XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
		lpparam.packageName = "android";
		// This loader lets findMethod resolve PatchModuleTest by its class name.
		lpparam.classLoader = getClass().getClassLoader();
		module.handleLoadPackage(lpparam);
	}

	private static String callShout() throws Throwable {
		return (String) XposedBridge.call(PatchModuleTest.class.getMethod("shout", String.class), null, "hi");
	}

	@Test
	public void patchesSharingANameAreOneGroup() throws Throwable {
		load(On.class, AlsoOn.class);
		final Patch[] group = module.getPatches().get("on");
		assertEquals(2, group.length);
		// Both patches of the group hooked shout(), so "hi" gains two marks.
		assertEquals("hi!!", callShout());
		assertTrue(module.disablePatch("on"));
		assertFalse(group[0].isEnabled() || group[1].isEnabled());
		assertEquals("hi", callShout());
	}

	@Test
	public void disabledPatchIsRegisteredButNotApplied() throws Throwable {
		load(Off.class);
		assertFalse(module.getPatches().get("off")[0].isEnabled());
		assertEquals("hi", callShout());
		assertTrue(module.enablePatch("off"));
		assertEquals("hi!", callShout());
	}

	@Test
	public void nameStartingWithDotIsAlwaysOn() throws Throwable {
		load(Dot.class);
		// The preference sets ".dot" to false, yet the hook applies.
		assertEquals("hi!", callShout());
	}

	@Test
	public void classThatIsNotAPatchIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> load(String.class, On.class));
		// module was assigned before the exception and holds no patches, so On, listed after
		// String, is not registered either.
		assertTrue(module.getPatches().isEmpty());
	}
}
