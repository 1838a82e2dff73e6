/*
 * Builds the exception text sent through the analytics library's exception parser. The text holds
 * the exception type and message, the stack frame and a shortened thread name, and then each cause
 * in the chain on its own "by" line. Frames are chosen by the superclass, using the extra packages
 * given to the constructor.
 */
package com.rennotix.greenify.analytics;

import android.content.Context;

import com.google.analytics.tracking.android.StandardExceptionParser;

import java.util.Collection;

/**
 * Improved ExceptionParser for Google Analytics,
 * with detailed message and some tweaks.
 */
public class ExceptionDescriptionParser extends StandardExceptionParser {
	public ExceptionDescriptionParser(final Context context, final Collection<String> additionalPackages) {
		super(context, additionalPackages);
	}

	@Override
	protected String getDescription(final Throwable throwable, final StackTraceElement element, final String threadName) {
		final StringBuilder desc = new StringBuilder();
		final String throwable_name = throwable.getClass().getSimpleName();
		final String message = throwable.toString();
		// toString() usually already contains the simple name, as in
		// "java.lang.IllegalStateException: boom", so the name is added only when it is absent, as
		// "[Name] message".
		if (message.contains(throwable_name)) desc.append(message);
		else desc.append(String.format("[%s] %s", throwable_name, message));
		if (element != null) desc.append(String.format(" @ %s.%s(%d)", element.getClassName(), element.getMethodName(), element.getLineNumber()));
		// The main thread is left out. Other threads are added in braces, such as " {pool}".
		if (threadName != null && !"main".equals(threadName)) desc.append(" {").append(simplifyThreadName(threadName)).append('}');

		final Throwable cause = throwable.getCause();
		// The inherited two-argument overload is given a null thread name, so the thread suffix
		// appears only on the top line while the cause chain recurses.
		if (cause != null) desc.append('\n').append("by ").append(getDescription(null, cause));

		return desc.toString();
	}

	/**
	 * "pool-3-thread-7" becomes "pool", and "Worker #2" becomes "Worker". A '#' at index 0 keeps
	 * the name whole.
	 */
	private static String simplifyThreadName(String name) {
		if (name.startsWith("pool-")) name = "pool";
		else {
			final int pos = name.indexOf('#');
			if (pos > 0) name = name.substring(0, pos).trim();
		}
		return name;
	}
}
