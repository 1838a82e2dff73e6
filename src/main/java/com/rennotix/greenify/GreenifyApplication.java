/*
 * Runs once at process start, before activities, services and receivers are created, and hands
 * AsyncExecutor the platform AsyncTask pool; the cast relies on that pool being a
 * ThreadPoolExecutor.
 */
package com.rennotix.greenify;

import android.app.Application;
import android.os.AsyncTask;

import com.rennotix.common.concurrent.AsyncExecutor;

import java.util.concurrent.ThreadPoolExecutor;

public class GreenifyApplication extends Application {

	@Override
	public void onCreate() {
		// Shared the same AsyncTask thread pool
		AsyncExecutor.setExecutor((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
