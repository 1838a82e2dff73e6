// Stand-in for the StickyListHeaders library (com.emilsjolander.components.stickylistheaders, not served by
// any registry here): the adapter interface whose items are grouped under headers.
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {

	/** The header view of the section that the item at position belongs to. */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	/** Items in a row with the same id share one header. */
	long getHeaderId(int position);
}
