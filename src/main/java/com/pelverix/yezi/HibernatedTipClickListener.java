/*
 * Click handler that shows the hibernated-section tip as a long toast, using the activity as the
 * toast context.
 */
package com.pelverix.yezi;

import android.view.View;
import android.widget.Toast;

class HibernatedTipClickListener implements View.OnClickListener {
    final GreenifyActivity activity;

    HibernatedTipClickListener(GreenifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        Toast.makeText(this.activity, R.string.section_hibernated_tip, Toast.LENGTH_LONG).show();
    }
}
