/*
 * Dialog button handler whose click takes no action. It only holds the activity passed to its
 * constructor.
 */
package com.pelverix.yezi;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final GreenifyActivity activity;

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Do nothing
    }

    CancelClickListener(GreenifyActivity activity) {
        this.activity = activity;
    }

}
