package com.rennotix.common.concurrent;

import java.util.concurrent.ThreadPoolExecutor;

/** The thread pool shared by the app's background work. */
public final class AsyncExecutor {

	public static void setExecutor(final ThreadPoolExecutor executor) {
		AsyncExecutor.executor = executor;
	}

	private static ThreadPoolExecutor executor;

	private AsyncExecutor() {}
}
