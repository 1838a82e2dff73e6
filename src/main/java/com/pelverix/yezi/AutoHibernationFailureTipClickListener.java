/*
 * Click handler that shows the auto-hibernation failure tip as a long toast, using the activity as
 * the toast context.
 */
package com.pelverix.yezi;

import android.view.View;
import android.widget.Toast;

class AutoHibernationFailureTipClickListener implements View.OnClickListener {

    final GreenifyActivity activity;

    AutoHibernationFailureTipClickListener(GreenifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        Toast.makeText(this.activity, R.string.toast_auto_hibernation_failure_tip, Toast.LENGTH_LONG).show();
    }
}
