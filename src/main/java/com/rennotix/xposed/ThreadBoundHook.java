/*
 * Lets a hook run only for calls on the thread that installed it, and lets it remove itself once a
 * subclass condition holds. Patch.HookedMethod.hookOnce installs the hook and sets threadId and
 * unhook. Each matching call then runs onBefore or onAfter, and afterwards asks shouldUnhook
 * whether to remove the hook.
 */
package com.rennotix.xposed;

import de.robv.android.xposed.XC_MethodHook;

/** Hook that only acts on the thread it was installed from, and unhooks itself once shouldUnhook() returns true. */
public abstract class ThreadBoundHook extends XC_MethodHook {

	protected final void beforeHookedMethod(final MethodHookParam param) {
		// Calls from other threads pass through untouched.
		if (Thread.currentThread().getId() == threadId) {
			onBefore(param);
			final Unhook unhook = this.unhook;
			// The hook is removed right after the first callback for which shouldUnhook returns
			// true. Nulling the field means it is never unhooked twice.
			if (unhook != null && shouldUnhook()) {
				unhook.unhook();
				this.unhook = null;
			}
		}
	}

	protected final void afterHookedMethod(final MethodHookParam param) {
		if (Thread.currentThread().getId() == threadId) {
			// Same check after the method has run, so removal can follow the result.
			onAfter(param);
			final Unhook unhook = this.unhook;
			if (unhook != null && shouldUnhook()) {
				unhook.unhook();
				this.unhook = null;
			}
		}
	}

	protected void onAfter(final MethodHookParam param) {}

	protected void onBefore(final MethodHookParam param) {}

	protected abstract boolean shouldUnhook();

	long threadId;
	Unhook unhook;
}
