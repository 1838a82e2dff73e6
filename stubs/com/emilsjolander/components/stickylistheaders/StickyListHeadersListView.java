// Stand-in for the StickyListHeaders library (com.emilsjolander.components.stickylistheaders, not served by
// any registry here): its list view, a ListView that shows the adapter's header above the first row of each
// header id. Headers scroll with their rows (no pinning).
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {

	public StickyListHeadersListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		super.setAdapter(adapter instanceof StickyListHeadersAdapter ? new HeaderAdapter((StickyListHeadersAdapter) adapter) : adapter);
	}

	/** A row: the header (first row of a header id only) above the adapter's own view. */
	private static class Row extends LinearLayout {
		View header, item;

		Row(final Context context) {
			super(context);
			setOrientation(VERTICAL);
		}
	}

	/** Everything but the views passes straight through to the adapter. */
	private static class HeaderAdapter implements ListAdapter {
		private final StickyListHeadersAdapter adapter;

		HeaderAdapter(final StickyListHeadersAdapter adapter) {
			this.adapter = adapter;
		}

		@Override public View getView(final int position, final View convertView, final ViewGroup parent) {
			final Row row = convertView != null ? (Row) convertView : new Row(parent.getContext());
			row.removeAllViews();
			if (position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1))
				row.addView(row.header = adapter.getHeaderView(position, row.header, row));
			row.addView(row.item = adapter.getView(position, row.item, row));
			return row;
		}

		@Override public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }
		@Override public boolean isEnabled(final int position) { return adapter.isEnabled(position); }
		@Override public void registerDataSetObserver(final DataSetObserver observer) { adapter.registerDataSetObserver(observer); }
		@Override public void unregisterDataSetObserver(final DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }
		@Override public int getCount() { return adapter.getCount(); }
		@Override public Object getItem(final int position) { return adapter.getItem(position); }
		@Override public long getItemId(final int position) { return adapter.getItemId(position); }
		@Override public boolean hasStableIds() { return adapter.hasStableIds(); }
		@Override public int getItemViewType(final int position) { return adapter.getItemViewType(position); }
		@Override public int getViewTypeCount() { return adapter.getViewTypeCount(); }
		@Override public boolean isEmpty() { return adapter.isEmpty(); }
	}
}
