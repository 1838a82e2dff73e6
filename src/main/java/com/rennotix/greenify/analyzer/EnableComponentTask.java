/*
 * Runs a batch of shell commands, such as the "pm enable" lines built by
 * BlockedComponents.unblock, through one root shell call on an AsyncTask background thread. The
 * output list is returned, and the caller treats null as a root failure.
 */
package com.rennotix.greenify.analyzer;

import android.os.AsyncTask;

import superuser.shell.RootChecker;

import java.util.List;

class EnableComponentTask extends AsyncTask<Void, Void, List<String>> {

    EnableComponentTask(final BlockedComponents blockedComponents, final List<String> commands) {
        this.blockedComponents = blockedComponents;
        this.commands = commands;
    }

    @Override
    protected List<String> doInBackground(final Void... params) {
        return runEnable(params);
    }

    protected List<String> runEnable(final Void... params) {
        return RootChecker.RootStatus.execute(commands);
    }

    final BlockedComponents blockedComponents;
    private final List<String> commands;
}
