/*
 * Adapter that shows AppEntry rows under sticky section headers. A row's title is built from the
 * entry's label and process name, and its summary and optional right icon come straight from the
 * entry. The left icon, and the label when enabled, are loaded off the UI thread by an
 * IconLoadTask kept in the row's view holder. Each entry's HeaderSection supplies the header view,
 * and its id doubles as the header id; sortEntries orders rows by section first, so the rows of
 * one section stay together under one header.
 */
package com.pelverix.yezi.adapter;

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

public class AppListAdapter extends ArrayAdapter<AppListAdapter.AppEntry> implements StickyListHeadersAdapter {

    final int iconSize;
    final boolean showLabels;
    final PackageManager packageManager;

    /**
     * When show_labels is true, IconLoadTask replaces the title with the label loaded from
     * PackageManager.
     */
    public AppListAdapter(Context context, boolean show_labels) {
        super(context, R.layout.app_list_entry);
        inflater = LayoutInflater.from(context);
        packageManager = context.getPackageManager();
        // Launcher large icon size in pixels. IconLoadTask sets each loaded icon's bounds to this
        // square.
        iconSize = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconSize();
        showLabels = show_labels;
    }

    public void sortEntries() {
        sort(new EntryComparator(this));
    }

    @Override public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        final EntryViewHolder holder;
        final AppEntry entry = getItem(position);
        // A new row inflates the layout and caches its four views in a holder stored as the view
        // tag, so recycled rows skip findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.app_list_entry, parent, false);
            (holder = new EntryViewHolder()).titleView = (TextView) view.findViewById(R.id.entry_title);
            holder.summaryView = (TextView) view.findViewById(R.id.entry_summary);
            holder.leftIconView = (ImageView) view.findViewById(R.id.entry_icon_left);
            holder.rightIconView = (ImageView) view.findViewById(R.id.entry_icon_right);
            view.setTag(holder);
        } else {
            // A recycled row may still be loading its previous entry's icon. Clearing the left
            // icon and cancelling that task keeps the old icon from landing here, because a
            // cancelled AsyncTask does not reach onPostExecute.
            holder = (EntryViewHolder) view.getTag();
            if (holder.leftIconView != null) holder.leftIconView.setImageDrawable(null);
            if (holder.iconTask != null) holder.iconTask.cancel(false);
        }

        // Set application name
        final String process_name = entry.processName;
        final String package_name = entry.pkg;
        // Examples for label L and package com.a: process null or com.a gives "L"; com.a:remote
        // gives "L (remote)"; com.b gives "L (com.b)". charAt is reached only when the process
        // name is longer than the package name, since equal names stop at the first test.
        if (process_name == null || package_name == null || package_name.equals(process_name))
            holder.titleView.setText(entry.label);
        else if (process_name.startsWith(package_name) && process_name.charAt(package_name.length()) == ':')
            holder.titleView.setText(entry.label + " (" + process_name.substring(package_name.length() + 1) + ')');
        else holder.titleView.setText(entry.label + " (" + process_name + ')');

        // Set summary
        holder.summaryView.setText(entry.info);
        // A null info hides the summary view, so the row shows no empty line.
        holder.summaryView.setVisibility(entry.info != null ? View.VISIBLE : View.GONE);

        // Set optional right icon
        if (holder.rightIconView.getDrawable() != entry.icon) {
            holder.rightIconView.setImageDrawable(entry.icon);
            holder.rightIconView.setVisibility(entry.icon != null ? View.VISIBLE : View.GONE);
            holder.rightIconView.setOnClickListener(entry.clickListener);
        }

        // Set icon
        if (package_name != null) holder.iconTask = new IconLoadTask(this, package_name, holder.titleView, holder.leftIconView).execute(package_name);
        else holder.leftIconView.setImageResource(android.R.drawable.ic_menu_more);
        return view;
    }

    @Override public View getHeaderView(final int position, View view, final ViewGroup parent) {
        final HeaderViewHolder holder;
        if (view == null) {
            holder = new HeaderViewHolder();
            view = inflater.inflate(R.layout.app_list_header, parent, false);
            holder.nameView = (TextView) view.findViewById(R.id.header_name);
            holder.tipView = (ImageView) view.findViewById(R.id.header_tip);
            view.setTag(holder);
        } else
            holder = (HeaderViewHolder) view.getTag();

        final AppEntry entry = getItem(position);
        final HeaderSection header = entry.section;
        holder.nameView.setText(header.titleRes);
        holder.tipView.setOnClickListener(header.clickListener);
        // The tip icon is shown only when the section has a click listener.
        holder.tipView.setVisibility(header.clickListener == null ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override public long getHeaderId(final int position) {
        // StickyListHeaders puts consecutive rows with the same id under one header, so equal ids
        // must mean the same section.
        return getItem(position).section.id;
    }

    private final LayoutInflater inflater;

    /**
     * Mutable row model. section must be non-null, because the header methods, the comparator and
     * toString all read it. The setters return this, so calls can be chained.
     */
    public static class AppEntry {

        public AppEntry(final String pkg, final String process, final String name, final HeaderSection section) {
            this.pkg = pkg;
            this.processName = process;
            this.label = name;
            this.section = section;
        }

        /**
         * Second sort key after the section id; lower values come first.
         */
        public int priority;

        public String pkg;
        public String processName;

        public String label;
        public String info;
        public Drawable icon;
        public View.OnClickListener clickListener;

        public Object tag;
        public HeaderSection section;

        public AppEntry setInfo(final String info) {
            this.info = info;
            return this;
        }

        public AppEntry appendInfo(final String suffix) {
            // Example: info "A" followed by appendInfo("B") gives "A\nB". When info is null, the
            // suffix alone is stored.
            info = info != null ? info + "\n" + suffix : suffix;
            return this;
        }

        public AppEntry setIcon(final Drawable icon, final View.OnClickListener listener) {
            this.icon = icon;
            this.clickListener = listener;
            return this;
        }

        public AppEntry setPriority(final int priority) {
            this.priority = priority;
            return this;
        }

        @Override public String toString() {
            return "AppEntry{"
                + "pkg=" + pkg
                + ", name=" + label
                + ", info=" + info
                + ", priority=" + priority
                + ", section=" + section.titleRes
                + '}';
        }
    }

    /**
     * id sets the order of sections in EntryComparator and identifies the sticky header.
     * clickListener is optional and controls the tip icon.
     */
    public static class HeaderSection {
        public HeaderSection(int id, final int titleRes, final View.OnClickListener clickListener) {
            this.id = id;
            this.titleRes = titleRes;
            this.clickListener = clickListener;
        }

        public int titleRes;
        public View.OnClickListener clickListener;
        public int id;
    }

    private static class HeaderViewHolder {
        TextView nameView;
        ImageView tipView;
    }

    private static class EntryViewHolder {
        TextView titleView;
        TextView summaryView;
        ImageView leftIconView;
        ImageView rightIconView;
        AsyncTask iconTask;
    }
}
