/*
 * When run, executes a root shell command that grants this app's own package the READ_LOGS
 * permission through the package manager's grant command.
 */
package com.pelverix.yezi;

import superuser.shell.RootChecker;

class GrantReadLogsRunnable implements Runnable {

    final GreenifyActivity activity;

    GrantReadLogsRunnable(GreenifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        RootChecker.RootStatus.execute("pm grant "+ activity.getPackageName() +" android.permission.READ_LOGS");
    }

}
