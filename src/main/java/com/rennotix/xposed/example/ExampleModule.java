package com.rennotix.xposed.example;

import com.rennotix.xposed.Patch;
import com.rennotix.xposed.PatchModule;
import com.rennotix.xposed.ThreadBoundHook;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.nio.file.Files;

/**
 * A module with two patches of greet(): "loud" (on in the preferences) upper-cases its result,
 * "polite" (off) adds "dear" to its argument. main() does the host's part and prints each step.
 */
public class ExampleModule extends PatchModule {

	public ExampleModule() {
		super(new Class[] { Loud.class, Polite.class }, PREFS_PACKAGE);
	}

	/** The method the patches hook. */
	public static String greet(final String name) {
		return "Hello, " + name;
	}

	public static class Loud extends Patch {
		@Override protected String getName() { return "loud"; }

		@Override protected void apply(final String packageName) {
			findMethod(ExampleModule.class.getName(), "greet", String.class).with(new XC_MethodHook() {
				@Override protected void afterHookedMethod(final MethodHookParam param) {
					param.setResult(((String) param.getResult()).toUpperCase());
				}
			});
		}
	}

	public static class Polite extends Patch {
		@Override protected String getName() { return "polite"; }

		@Override protected void apply(final String packageName) {
			greetMethod().with(new XC_MethodHook() {
				@Override protected void beforeHookedMethod(final MethodHookParam param) {
					param.args[0] = "dear " + param.args[0];
				}
			});
		}

		HookedMethod greetMethod() {
			return findMethodByTypes(ExampleModule.class.getName(), "greet", "java.lang.String");
		}
	}

	public static void main(final String[] args) throws Exception {
		// The module's settings screen has saved its default preferences: "loud" on, "polite" off.
		final File dataDir = Files.createTempDirectory("xposed-data").toFile();
		final File prefs = new File(dataDir, PREFS_PACKAGE + "/shared_prefs/" + PREFS_PACKAGE + "_preferences.xml");
		prefs.getParentFile().mkdirs();
		Files.writeString(prefs.toPath(), "<map>\n\t<boolean name=\"loud\" value=\"true\" />\n"
			+ "\t<boolean name=\"polite\" value=\"false\" />\n</map>\n");
		System.setProperty("xposed.datadir", dataDir.getPath());

		// The host loads the system framework and hands its package to the module.
		final ExampleModule module = new ExampleModule();
		final XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
		lpparam.packageName = "android";
		lpparam.classLoader = ExampleModule.class.getClassLoader();
		module.handleLoadPackage(lpparam);
		show("handleLoadPackage(\"android\")", module);
		show("enablePatch(\"polite\") = " + module.enablePatch("polite"), module);
		show("disablePatch(\"loud\") = " + module.disablePatch("loud"), module);

		// A hook for the next greet() on this thread only, which then removes itself.
		((Polite) module.getPatches().get("polite")[0]).greetMethod().hookOnce(new ThreadBoundHook() {
			@Override protected void onAfter(final MethodHookParam param) {
				param.setResult(param.getResult() + " (once)");
			}

			@Override protected boolean shouldUnhook() { return true; }
		});
		final String[] onOtherThread = new String[1];
		final Thread other = new Thread(() -> onOtherThread[0] = callGreet());
		other.start();
		other.join();
		System.out.println("hookOnce: greet(\"world\") on another thread = " + onOtherThread[0]);
		System.out.println("hookOnce: greet(\"world\") on this thread = " + callGreet());
		System.out.println("hookOnce: greet(\"world\") on this thread again = " + callGreet());
	}

	private static void show(final String step, final ExampleModule module) {
		System.out.println(step + ": loud " + (module.getPatches().get("loud")[0].isEnabled() ? "on" : "off")
			+ ", polite " + (module.getPatches().get("polite")[0].isEnabled() ? "on" : "off")
			+ "; greet(\"world\") = " + callGreet());
	}

	/** Calls greet("world") through the bridge, as a hooked method runs on a device. */
	private static String callGreet() {
		try {
			return (String) XposedBridge.call(ExampleModule.class.getMethod("greet", String.class), null, "world");
		} catch (final Throwable t) {
			throw new IllegalStateException(t);
		}
	}

	private static final String PREFS_PACKAGE = "com.pelverix.yezi";
}
