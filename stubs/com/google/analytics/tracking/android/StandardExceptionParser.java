// Stand-in for the Google Analytics v3 library (com.google.analytics.tracking.android, not served by any
// registry here): finds the most telling stack frame of an exception (the first one in the app's own or
// the additional packages) and hands it to the subclass's description.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;
import java.util.TreeSet;

public abstract class StandardExceptionParser implements ExceptionParser {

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

	protected abstract String getDescription(Throwable t, StackTraceElement element, String threadName);

	@Override
	public String getDescription(final String threadName, final Throwable t) {
		return getDescription(t, getBestStackTraceElement(t), threadName);
	}
}
