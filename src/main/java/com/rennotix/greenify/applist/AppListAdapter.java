/*
 * Backs a sticky-header list of apps. Each AppEntry is a row with a label, an optional process
 * suffix, info text and a right-hand action icon, grouped under a SectionHeader whose sortKey sets
 * both the sort order and the header id. Rows are recycled through view holders. For each row with
 * a package name, an IconLoadTask loads the app icon off the main thread, and also the label when
 * showLabels is set. Any pending load on a recycled row is cancelled before a new one starts.
 */
package com.rennotix.greenify.applist;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.pelverix.yezi.R;

public class AppListAdapter extends ArrayAdapter<AppListAdapter.AppEntry> implements StickyListHeadersAdapter
{
	public static class SectionHeader
	{
		/**
		 * Rows with equal sortKey share one sticky header, because getHeaderId returns this value.
		 */
		public int sortKey;

		/**
		 * A string resource id, passed to setText(int).
		 */
		public int title;
		public View.OnClickListener actionListener;

		public SectionHeader(final int sortKey, final int title, final View.OnClickListener actionListener) {
			this.sortKey = sortKey;
			this.title = title;
			this.actionListener = actionListener;
		}
	}

	/**
	 * A mutable row model. The setters return this so calls can be chained while building the
	 * list.
	 */
	public static class AppEntry
	{
		public String packageName;
		public String processName;
		public String label;
		public String info;
		public Drawable icon;
		public View.OnClickListener iconClickListener;
		public SectionHeader section;
		public int priority;
		public Object extra;

		public AppEntry(final String packageName, final String processName, final String name, final SectionHeader section) {
			this.packageName = packageName;
			this.processName = processName;
			this.label = name;
			this.section = section;
		}

		public AppEntry setInfo(final String info) {
			this.info = info;
			return this;
		}

		public AppEntry appendInfo(final String info) {
			// Calling appendInfo("a") and then appendInfo("b") gives "a\nb".
			this.info = this.info != null ? this.info + "\n" + info : info;
			return this;
		}

		public AppEntry setIcon(final Drawable icon, final View.OnClickListener listener) {
			this.icon = icon;
			iconClickListener = listener;
			return this;
		}

		public AppEntry setPriority(final int priority) {
			this.priority = priority;
			return this;
		}

		@Override
		public String toString() {
			return "AppEntry{pkg=" + packageName + ", name=" + label + ", info=" + info + ", priority=" + priority
					+ ", section=" + section.title + '}';
		}
	}

	private static class EntryViewHolder
	{
		ImageView iconLeftView;
		TextView titleView;
		TextView summaryView;
		ImageView iconRightView;

		/**
		 * Kept so that reusing the row can cancel the load started for its previous entry.
		 */
		AsyncTask loadTask;
	}

	private static class HeaderViewHolder
	{
		TextView titleView;
		ImageView tipView;
	}

	public AppListAdapter(final Context context, final boolean showLabels) {
		super(context, R.layout.app_list_entry);
		inflater = LayoutInflater.from(context);
		packageManager = context.getPackageManager();
		// The launcher's large icon size in pixels, used by IconLoadTask to size every loaded
		// icon.
		iconSize = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize();
		this.showLabels = showLabels;
	}

	public void sortEntries() {
		sort(new AppEntryComparator(this));
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final EntryViewHolder holder;
		final View entry_view;
		final AppEntry entry = getItem(position);

		if (convertView == null)
		{
			entry_view = inflater.inflate(R.layout.app_list_entry, parent, false);
			holder = new EntryViewHolder();
			holder.titleView = (TextView) entry_view.findViewById(R.id.entry_title);
			holder.summaryView = (TextView) entry_view.findViewById(R.id.entry_summary);
			holder.iconLeftView = (ImageView) entry_view.findViewById(R.id.entry_icon_left);
			holder.iconRightView = (ImageView) entry_view.findViewById(R.id.entry_icon_right);
			entry_view.setTag(holder);
		}
		else
		{
			entry_view = convertView;
			holder = (EntryViewHolder) entry_view.getTag();
			// Clears the old icon so a recycled row does not show the previous app's icon while
			// the new one loads.
			if (holder.iconLeftView != null) holder.iconLeftView.setImageDrawable(null);
			// After cancel(false) the background work may finish, but onPostExecute and
			// onProgressUpdate are not delivered, so stale results cannot overwrite this row.
			if (holder.loadTask != null) holder.loadTask.cancel(false);
		}

		final String process_name = entry.processName;
		final String package_name = entry.packageName;
		// Package "com.x" with process "com.x:remote" gives "Label (remote)". An unrelated process
		// "com.y" gives "Label (com.y)".
		if ((process_name != null) && (package_name != null) && !package_name.equals(process_name)) {
			if (process_name.startsWith(package_name) && (process_name.charAt(package_name.length()) == ':'))
				holder.titleView.setText(entry.label + " (" + process_name.substring(package_name.length() + 1) + ")");
			else holder.titleView.setText(entry.label + " (" + process_name + ")");
		} else holder.titleView.setText(entry.label);

		holder.summaryView.setText(entry.info);
		holder.summaryView.setVisibility(entry.info != null ? View.VISIBLE : View.GONE);

		// The icon, visibility and listener are rebound only when the drawable differs from the
		// one already shown.
		if (holder.iconRightView.getDrawable() != entry.icon) {
			holder.iconRightView.setImageDrawable(entry.icon);
			holder.iconRightView.setVisibility(entry.icon != null ? View.VISIBLE : View.GONE);
			holder.iconRightView.setOnClickListener(entry.iconClickListener);
		}

		// Load icon, and optionally label in background
		if (package_name != null) {
			// The task reads the package name from its constructor, not from the execute argument.
			holder.loadTask = new IconLoadTask(this, package_name, holder.titleView, holder.iconLeftView).execute(package_name);
		} else holder.iconLeftView.setImageResource(android.R.drawable.ic_menu_more);

		return entry_view;
	}

	@Override
	public View getHeaderView(final int position, final View convertView, final ViewGroup parent) {
		final View header_view;
		final HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			header_view = inflater.inflate(R.layout.app_list_header, parent, false);
			holder.titleView = (TextView) header_view.findViewById(R.id.header_name);
			holder.tipView = (ImageView) header_view.findViewById(R.id.header_tip);
			header_view.setTag(holder);
		}
		else
		{
			header_view = convertView;
			holder = (HeaderViewHolder) header_view.getTag();
		}

		final AppEntry entry = getItem(position);
		final SectionHeader header = entry.section;
		holder.titleView.setText(header.title);
		holder.tipView.setOnClickListener(header.actionListener);
		// The tip icon is shown only when the section has an action listener.
		holder.tipView.setVisibility(header.actionListener != null ? View.VISIBLE : View.GONE);

		return header_view;
	}

	@Override
	public long getHeaderId(final int position) {
		return getItem(position).section.sortKey;
	}

	/**
	 * Package-private so that IconLoadTask can read these fields.
	 */
	final int iconSize;
	final PackageManager packageManager;
	private final LayoutInflater inflater;
	final boolean showLabels;
}
