/*
 * Base for one named group of Xposed hooks that a subclass installs in apply(). The subclass finds
 * its targets with findMethod or findMethodByTypes, resolving class names through classLoader.
 * Each HookedMethod.with call adds its Unhook to the shared unhooks list, which PatchModule walks
 * to remove every hook on disable or after a failed apply. PatchModule sets classLoader before
 * apply runs and writes enabled, the counters and lastError, which the getters here only read.
 */
package com.rennotix.xposed;

import android.support.annotation.NonNull;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** A named set of method hooks, applied and removed together by PatchModule. */
public abstract class Patch {

    /**
     * Inner class, so every hook it installs lands in the unhooks list of the Patch that created
     * it.
     */
    public class HookedMethod {
        HookedMethod(final Method method) {
            this.method = method;
        }

        public void with(final XC_MethodHook callback) {
            // Recording the Unhook lets PatchModule undo this hook on disablePatch or when apply
            // throws partway through.
            unhooks.add(XposedBridge.hookMethod(method, callback));
        }

		public void hookOnce(final ThreadBoundHook callback) {
			// Rejects a callback that still holds a live Unhook; after the callback removes itself
			// its unhook is null again, so it can be reused.
			if (callback.unhook != null)
				throw new IllegalStateException("ThreadBoundHook can only be used once with hookOnce()");
			final XC_MethodHook.Unhook unhook = XposedBridge.hookMethod(method, callback);
			// The hook only acts when called on the thread that installed it.
			callback.threadId = Thread.currentThread().getId();
			// The Unhook is kept by the callback rather than added to unhooks, so the callback
			// removes it when shouldUnhook returns true.
			callback.unhook = unhook;
		}

        private final Method method;
    }

    protected abstract void apply(@NonNull final String packageName);

    @NonNull protected abstract String getName();

    @NonNull
    protected HookedMethod findMethod(@NonNull final String className, @NonNull final String methodName, @NonNull final Object... paramTypes) {
        final Class<?> clazz = XposedHelpers.findClass(className, classLoader);
        // findMethodExact throws NoSuchMethodError when no method has exactly these parameter
        // types; each type may be a Class or a class name String.
        final Method method = XposedHelpers.findMethodExact(clazz, methodName, paramTypes);
        return new HookedMethod(method);
    }

    @NonNull
    protected HookedMethod findMethodByTypes(@NonNull final String className, @NonNull final String methodName, @NonNull final Object... paramTypes) {
        final Class<?> clazz = XposedHelpers.findClass(className, classLoader);
		// An exact match is tried first; ClassNotFoundError is caught too because a String
		// parameter name that fails to resolve should still get the partial scan.
		try {	// First try find exact method
			final Method method = XposedHelpers.findMethodExact(clazz, methodName, paramTypes);
			return new HookedMethod(method);
		} catch (final NoSuchMethodError ignored) {
			// Fall back to partial matching of parameter types below
		} catch (final XposedHelpers.ClassNotFoundError ignored) {
			// Ditto
		}
		// Takes the first declared method with this name whose leading parameters match. For
		// example, (String.class, null) matches bar(String, int, boolean).
		for (final Method method : clazz.getDeclaredMethods()) {
			if (method.getName().equals(methodName) && matchParamTypes(paramTypes, method.getParameterTypes()))
				return new HookedMethod(method);
		}
        // With paramTypes (String.class, null) the message ends
        // "#bar(java.lang.String,null)#partialmatch".
        throw new NoSuchMethodError(clazz.getName() + '#' + methodName
			+ buildSignature(paramTypes) + "#partialmatch");
    }

	public boolean isEnabled() { return enabled; }

	/** Check if paramTypes (notated as array of Class or String) can match methodParamTypes. */
	private static boolean matchParamTypes(final Object[] paramTypes, final Class[] methodParamTypes) {
		// Only a prefix of the method's parameters is checked, so a method with more parameters
		// than given can still match.
		if (paramTypes.length > methodParamTypes.length) return false;
		for (int i = 0; i < paramTypes.length; i ++) {
			final Object requiredType = paramTypes[i];
			// A null entry is a wildcard that accepts any parameter type at that position.
			if (requiredType == null) continue;
			final Class methodParamType = methodParamTypes[i];
			// A String is compared with Class.getName(), so nested and array types need their
			// binary names; a Class must be the identical object.
			if (requiredType instanceof String && requiredType.equals(methodParamType.getName())
				|| requiredType == methodParamType) continue;
			if (requiredType instanceof Class || requiredType instanceof String)
				return false;
			// Reached only for an entry that is neither null, a Class nor a String.
			throw new IllegalArgumentException("Only Class and String can be used as required parameter type");
		}
		return true;
	}

	private static String buildSignature(final Object... types) {
		boolean first = true;
		final StringBuilder builder = new StringBuilder("(");
		for (final Object type : types) {
			if (first) first = false;
			else builder.append(",");
			// Class entries print with getCanonicalName, and other entries print as their own
			// text, with null printing as "null".
			if (type instanceof Class) builder.append(((Class) type).getCanonicalName());
			else builder.append(type);
		}
		return builder.append(")").toString();
	}

	/**
	 * Package-visible so PatchModule can unhook and clear it.
	 */
	final List<XC_MethodHook.Unhook> unhooks = new ArrayList<>();
    /**
     * Must be set before findMethod or findMethodByTypes is called, since both resolve class names
     * through it.
     */
    ClassLoader classLoader;
    int successCount;
    int failureCount;
    Throwable lastError;
    boolean enabled;

	public int getSuccessCount() {
		return successCount;
	}

	public int getFailureCount() {
		return failureCount;
	}

	public Throwable getLastError() {
		return lastError;
	}
}
