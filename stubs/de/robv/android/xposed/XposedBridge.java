// Stand-in for the Xposed framework (a host program, not served by any registry): keeps the hooks of
// each method. A device's host runs them on every call of the method; here they run when the method
// is called through call().
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {

	private XposedBridge() {}

	public static XC_MethodHook.Unhook hookMethod(final Member method, final XC_MethodHook callback) {
		hooks.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(callback);
		return callback.new Unhook(method);
	}

	public static void unhookMethod(final Member method, final XC_MethodHook callback) {
		final List<XC_MethodHook> callbacks = hooks.get(method);
		if (callbacks != null) callbacks.remove(callback);
	}

	/**
	 * Calls the method as a hooked call runs: the callbacks hooked when the call starts run their
	 * beforeHookedMethod in order, then the method unless one set a result or throwable, then their
	 * afterHookedMethod in reverse order. Returns the result or throws the throwable.
	 */
	public static Object call(final Member method, final Object thisObject, final Object... args) throws Throwable {
		final XC_MethodHook[] callbacks = hooks.getOrDefault(method, List.of()).toArray(new XC_MethodHook[0]);
		final XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
		param.method = method;
		param.thisObject = thisObject;
		param.args = args;
		for (final XC_MethodHook callback : callbacks)
			callback.beforeHookedMethod(param);
		if (! param.returnEarly) try {
			((Method) method).setAccessible(true);
			param.setResult(((Method) method).invoke(thisObject, param.args));
		} catch (final InvocationTargetException e) {
			param.setThrowable(e.getCause());
		}
		for (int i = callbacks.length - 1; i >= 0; i --)
			callbacks[i].afterHookedMethod(param);
		if (param.getThrowable() != null) throw param.getThrowable();
		return param.getResult();
	}

	private static final Map<Member, List<XC_MethodHook>> hooks = new ConcurrentHashMap<>();
}
