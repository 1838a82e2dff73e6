/*
 * Click handler that shows the postponed-section tip as a long toast, using the activity as the
 * toast context.
 */
package com.pelverix.yezi;

import android.view.View;
import android.widget.Toast;

class PostponedTipClickListener implements View.OnClickListener {
    final GreenifyActivity activity;

    PostponedTipClickListener(GreenifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        Toast.makeText(this.activity, R.string.section_postponed_tip, Toast.LENGTH_LONG).show();
    }
}
