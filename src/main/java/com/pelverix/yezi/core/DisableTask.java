/*
 * Runs "pm disable" with the flattened component name through a root shell on an AsyncTask thread;
 * BlockingManager waits on it and treats a null result list as failure.
 */
package com.pelverix.yezi.core;

import android.os.AsyncTask;

import java.util.List;

import superuser.shell.RootChecker;

class DisableTask extends AsyncTask<Void, Void, List> {
    DisableTask(final BlockingManager mgr, final String component) {
        this.manager = mgr;
        this.component = component;
    }

    @Override
    protected List doInBackground(final Void... params) {
        return RootChecker.RootStatus.execute("pm disable " + component);
    }

    final BlockingManager manager;
    private final String component;
}
