// Stand-in for the Xposed framework (a host program, not served by any registry): finds classes and
// methods by name for hooking.
package de.robv.android.xposed;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {

	private XposedHelpers() {}

	public static final class ClassNotFoundError extends Error {
		public ClassNotFoundError(final String message, final Throwable cause) {
			super(message, cause);
		}
	}

	/** Loads the class without initializing it; a null class loader is the boot class loader. */
	public static Class<?> findClass(final String className, final ClassLoader classLoader) {
		try {
			return Class.forName(className, false, classLoader);
		} catch (final ClassNotFoundException e) {
			throw new ClassNotFoundError(className, e);
		}
	}

	/**
	 * The method declared in clazz (inherited ones are not searched) with exactly these parameter
	 * types, each a Class or a class name found with clazz's class loader; made accessible.
	 */
	public static Method findMethodExact(final Class<?> clazz, final String methodName, final Object... parameterTypes) {
		final Class<?>[] types = new Class<?>[parameterTypes.length];
		for (int i = 0; i < types.length; i ++) {
			final Object type = parameterTypes[i];
			if (type instanceof Class) types[i] = (Class<?>) type;
			else if (type instanceof String) types[i] = findClass((String) type, clazz.getClassLoader());
			else throw new ClassNotFoundError("Not a parameter type: " + type, null);
		}
		try {
			final Method method = clazz.getDeclaredMethod(methodName, types);
			method.setAccessible(true);
			return method;
		} catch (final NoSuchMethodException e) {
			throw new NoSuchMethodError(clazz.getName() + '#' + methodName + Arrays.toString(types) + "#exact");
		}
	}
}
