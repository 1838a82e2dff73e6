/*
 * Runs "pm disable" for one flattened component ("package/class") through a root shell on an
 * AsyncTask background thread and returns the shell output. BlockedComponents waits on this result
 * and treats null as a root failure.
 */
package com.rennotix.greenify.analyzer;

import android.os.AsyncTask;

import superuser.shell.RootChecker;

import java.util.List;

class DisableComponentTask extends AsyncTask<Void, Void, List<String>> {

    DisableComponentTask(final BlockedComponents blockedComponents, final String component_ser) {
        this.blockedComponents = blockedComponents;
        this.component_ser = component_ser;
    }

    @Override
    protected List<String> doInBackground(final Void... params) {
        return runDisable(params);
    }

    protected List<String> runDisable(final Void... params) {
        return RootChecker.RootStatus.execute("pm disable " + component_ser);
    }

    final BlockedComponents blockedComponents;
    private final String component_ser;
}
