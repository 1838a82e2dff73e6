/*
 * When run, hands the package set given at construction to the activity's hibernatePkgs; the field
 * holds the same set object.
 */
package com.pelverix.yezi;

import java.util.Set;

class HibernateSetRunnable implements Runnable {

    final GreenifyActivity activity;

    @Override
    public void run() {
        activity.hibernatePkgs(packages);
    }

    private final Set packages;

    HibernateSetRunnable(GreenifyActivity activity, Set packages) {
        this.activity = activity;
        this.packages = packages;
    }

}
