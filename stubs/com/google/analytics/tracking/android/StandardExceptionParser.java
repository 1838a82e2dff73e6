// Stand-in for the Google Analytics v3 library (com.google.analytics.tracking.android, not served by any
// registry here): describes an exception by its class, the most telling stack frame (the first one in
// the app's own or the additional packages) and the thread name.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;
import java.util.TreeSet;

public class StandardExceptionParser implements ExceptionParser {

	private final TreeSet<String> includedPackages = new TreeSet<String>();

	public StandardExceptionParser(final Context context, final Collection<String> additionalPackages) {
		if (context != null) {
			final String own = GoogleAnalytics.appContext(context).getPackageName();
			if (own != null) includedPackages.add(own);
		}
		if (additionalPackages != null)
			for (final String pkg : additionalPackages) if (pkg != null) includedPackages.add(pkg);
	}

	/** The first frame of t inside the included packages, else its first frame; null if it has none. */
	protected StackTraceElement getBestStackTraceElement(final Throwable t) {
		final StackTraceElement[] elements = t.getStackTrace();
		if (elements == null || elements.length == 0) return null;
		for (final StackTraceElement element : elements) {
			final String className = element.getClassName();
			for (final String pkg : includedPackages)
				if (className.equals(pkg) || className.startsWith(pkg + ".")) return element;
		}
		return elements[0];
	}

	/** E.g. "IOException (@Foo:bar:12) {worker}"; the frame and the thread are left out when null. */
	protected String getDescription(final Throwable t, final StackTraceElement element, final String threadName) {
		final StringBuilder builder = new StringBuilder(t.getClass().getSimpleName());
		if (element != null) {
			builder.append(" (@").append(element.getClassName()).append(':').append(element.getMethodName())
					.append(':').append(element.getLineNumber()).append(')');
		}
		if (threadName != null) builder.append(" {").append(threadName).append('}');
		return builder.toString();
	}

	@Override
	public String getDescription(final String threadName, final Throwable t) {
		return getDescription(t, getBestStackTraceElement(t), threadName);
	}
}
