/*
 * Tests Patch's method lookup and hooking with a bare patch named "probe" whose apply does
 * nothing, aimed at the overloads in Target. call() invokes a static method through XposedBridge
 * so that hooks run. It rethrows any failure as an AssertionError, which lets it run inside a
 * Runnable.
 */
package com.rennotix.xposed;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import org.junit.Test;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class PatchTest {

	static class Target {
		static void f(final int a, final int b) {}
		static void f(final int a, final String b, final long c) {}
		static int g(final int a) { return a; }
	}

	/**
	 * The instance initializer below gives this patch the test's class loader, so lookups by class
	 * name find Target.
	 */
	private final Patch patch = new Patch() {
		@Override protected void apply(final String packageName) {}
		@Override protected String getName() { return "probe"; }
	};
	{ patch.classLoader = getClass().getClassLoader(); }

	private static Object call(final Method method, final Object... args) {
		try {
			return XposedBridge.call(method, null, args);
		} catch (final Throwable t) {
			throw new AssertionError(t);
		}
	}

	@Test
	public void partialMatchTakesNullAsWildcardAndStringsAsTypeNames() throws Exception {
		final List<Member> hooked = new ArrayList<>();
		// null matches any first parameter and "java.lang.String" is compared by type name. Only
		// f(int, String, long) fits; f(int, int) fails on its second parameter.
		patch.findMethodByTypes(Target.class.getName(), "f", null, "java.lang.String").with(new XC_MethodHook() {
			@Override protected void beforeHookedMethod(final MethodHookParam param) { hooked.add(param.method); }
		});
		final Method expected = Target.class.getDeclaredMethod("f", int.class, String.class, long.class);
		call(expected, 1, "b", 2L);
		assertEquals(List.of(expected), hooked);
		// A name that fits no method is a mismatch, not a refused entry
		assertThrows(NoSuchMethodError.class, () -> patch.findMethodByTypes(Target.class.getName(), "f", "long"));
	}

	@Test
	public void partialMatchRefusesAnEntryThatIsNeitherClassNorString() {
		// The Integer 5 is neither a Class nor a type name.
		assertThrows(IllegalArgumentException.class, () -> patch.findMethodByTypes(Target.class.getName(), "f", int.class, 5));
	}

	@Test
	public void threadBoundHookActsOnlyOnItsThreadAndUnhooksItself() throws Exception {
		final Method g = Target.class.getDeclaredMethod("g", int.class);
		final List<Object> seen = new ArrayList<>();
		// Hooked from the test thread. The call with 1 from the other thread is skipped, while 2
		// and 3 are recorded. Once seen holds two entries, shouldUnhook ends the hook, so 4 is
		// never recorded.
		patch.findMethod(Target.class.getName(), "g", int.class).hookOnce(new ThreadBoundHook() {
			@Override protected void onBefore(final MethodHookParam param) { seen.add(param.args[0]); }
			@Override protected boolean shouldUnhook() { return seen.size() == 2; }
		});
		final Thread other = new Thread(() -> call(g, 1));
		other.start();
		other.join();
		call(g, 2);
		call(g, 3);
		call(g, 4);
		assertEquals(List.of(2, 3), seen);
	}
}
