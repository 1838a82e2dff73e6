/*
 * AsyncTask that loads one package's icon and, when the adapter shows labels, its label. In the
 * background it fetches ApplicationInfo from the adapter's PackageManager and publishes the label
 * as progress, so showLabel sets the title on the UI thread. It then loads the icon, which
 * onPostExecute sizes and shows.
 */
package com.pelverix.yezi.adapter;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

class IconLoadTask extends AsyncTask<String, CharSequence, Drawable> {
    final AppListAdapter adapter;
    private final String packageName;
    private final TextView titleView;
    private final ImageView iconView;
    IconLoadTask(AppListAdapter adapter, final String pkg, final TextView titleView, final ImageView iconView) {
        this.adapter = adapter;
        packageName = pkg;
        this.titleView = titleView;
        this.iconView = iconView;
    }

    /**
     * The execute argument is not read; the package name comes from the constructor.
     */
    protected Drawable loadIcon(final String... args) {
        Drawable drawable = null;
        try {
            final ApplicationInfo app = adapter.packageManager.getApplicationInfo(packageName, 0);
            if (adapter.showLabels)
                publishProgress(app.loadLabel(adapter.packageManager));
            drawable = app.loadIcon(adapter.packageManager);
        } catch (Exception ignored) {}
        return drawable;
    }

    protected void showLabel(final CharSequence... args) {
        titleView.setText(args[0]);
    }

    protected void showIcon(final Drawable icon) {
        // A null icon leaves the icon view untouched.
        if (icon != null) {
            // The bounds use the square launcher icon size computed in the adapter constructor.
            icon.setBounds(0, 0, adapter.iconSize, adapter.iconSize);
            iconView.setImageDrawable(icon);
        }
    }

    @Override protected Drawable doInBackground(final String... args) {
        return loadIcon(args);
    }

    @Override protected void onPostExecute(final Drawable icon) {
        showIcon(icon);
    }

    @Override protected void onProgressUpdate(final CharSequence... labels) {
        showLabel(labels);
    }
}
