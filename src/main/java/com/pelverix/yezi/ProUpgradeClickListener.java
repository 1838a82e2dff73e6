/*
 * Dialog button handler that opens the app with the package name given below through the launcher
 * helper, using the confirm listener's activity as context.
 */
package com.pelverix.yezi;

import android.content.DialogInterface;

import com.rennotix.common.app.AppLauncher;

class ProUpgradeClickListener implements DialogInterface.OnClickListener {

    ProUpgradeClickListener(GreenifyConfirmListener listener) {
        owner = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        AppLauncher.open(owner.activity, "com.pelverix.yezi.pro");
    }

    final GreenifyConfirmListener owner;
}
