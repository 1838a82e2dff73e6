// Stand-in for the Xposed framework (a host program, not served by any registry): a method hook's
// callbacks, the parameters of one hooked call, and the handle that removes the hook.
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {

	/** Runs before the method; setting a result or a throwable here skips the method. */
	protected void beforeHookedMethod(final MethodHookParam param) throws Throwable {}

	/** Runs after the method (or after it was skipped) and may replace its result. */
	protected void afterHookedMethod(final MethodHookParam param) throws Throwable {}

	public static class MethodHookParam {
		public Member method;
		public Object thisObject;
		public Object[] args;

		public Object getResult() { return result; }

		public void setResult(final Object result) {
			this.result = result;
			throwable = null;
			returnEarly = true;
		}

		public Throwable getThrowable() { return throwable; }

		public void setThrowable(final Throwable throwable) {
			this.throwable = throwable;
			result = null;
			returnEarly = true;
		}

		private Object result;
		private Throwable throwable;
		boolean returnEarly;
	}

	public class Unhook {
		Unhook(final Member method) {
			this.method = method;
		}

		public void unhook() {
			XposedBridge.unhookMethod(method, XC_MethodHook.this);
		}

		private final Member method;
	}
}
