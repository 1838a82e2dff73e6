package com.pelverix.yezi;

import android.app.Application;
import android.os.AsyncTask;

import com.rennotix.common.util.BuildFlags;
import com.rennotix.common.concurrent.AsyncExecutor;

import java.util.concurrent.ThreadPoolExecutor;

public class GreenifyApplication extends Application {

    @Override public void onCreate() {
        final boolean debug = BuildFlags.DEBUG;
        AsyncExecutor.setExecutor((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
