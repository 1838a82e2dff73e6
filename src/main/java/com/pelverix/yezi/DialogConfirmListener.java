/*
 * Dialog click listener that forwards any button press to AppAnalyzerActivity.confirmAction with
 * the activity it was built with.
 */
package com.pelverix.yezi;

import android.app.Activity;
import android.content.DialogInterface;

class DialogConfirmListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    DialogConfirmListener(Activity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        AppAnalyzerActivity.confirmAction(activity);
    }
}
