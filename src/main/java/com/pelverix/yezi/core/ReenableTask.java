package com.pelverix.yezi.core;

import android.os.AsyncTask;

import java.util.List;

import superuser.shell.RootChecker;

/**
 * Runs all "pm enable" commands in one execute call, off the calling thread. Null means
 * failure.
 */
class ReenableTask extends AsyncTask<Void, Void, List> {
    ReenableTask(final BlockingManager mgr, final List commands) {
        this.manager = mgr;
        this.commands = commands;
    }

    @Override
    protected List doInBackground(final Void... params) {
        return RootChecker.RootStatus.execute(commands);
    }

    final BlockingManager manager;
    private final List commands;
}
