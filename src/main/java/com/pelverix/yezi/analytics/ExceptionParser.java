/*
 * Builds the one-line exception descriptions used by Analytics: the exception text, the chosen
 * stack frame, a thread tag for non-main threads, then the cause on a new "by" line, reached by
 * recursing into the base class's entry with a null thread name.
 */
package com.pelverix.yezi.analytics;

import android.content.Context;

import com.google.analytics.tracking.android.StandardExceptionParser;

import java.util.Collection;

/** StandardExceptionParser with a more verbose description, including thread name and causes */
public class ExceptionParser extends StandardExceptionParser {

    public ExceptionParser(final Context context, final Collection<String> additionalPackages) {
        super(context, additionalPackages);
    }

    @Override
    protected String getDescription(final Throwable t, final StackTraceElement element, final String threadName) {
        final StringBuilder builder = new StringBuilder();
        final String simpleClassName = t.getClass().getSimpleName();
        final String thrower = t.toString();

        // toString() usually starts with the class name, e.g. "java.io.IOException: x" contains
        // "IOException" and is kept as is; otherwise the simple name is prefixed in brackets.
        if (thrower.contains(simpleClassName)) builder.append(thrower);
        else builder.append(String.format("[%s] %s", simpleClassName, thrower));

        if (element != null) {
        	final int lineNumber = element.getLineNumber();
        	final String className = element.getClassName();
            builder.append(String.format(" @ %s.%s(%d)", className, element.getMethodName(), lineNumber));
        }

        if (threadName != null && ! "main".equals(threadName)) builder.append(" {").append(normalizeThreadName(threadName)).append('}');

        if (t.getCause() != null) builder.append('\n').append("by ").append(getDescription(null, t.getCause()));

        return builder.toString();
    }

	/** Normalize thread name so that all threads belongs to same pool will be grouped together in GA UI. */
	private static String normalizeThreadName(final String threadName) {
		// E.g. "pool-3-thread-2" becomes "pool" and "Loader #5" becomes "Loader"; a '#' at index 0
		// leaves the name unchanged.
		if (threadName.startsWith("pool-")) return "pool";
		else {
			final int pos = threadName.indexOf('#');
			if (pos > 0) return threadName.substring(0, pos).trim();
		}
		return threadName;
	}
}
