/*
 * Loads one app's icon in the background and shows it in a row, and also loads the label when the
 * adapter shows labels. The label is sent through publishProgress, so it can show before the icon
 * finishes. The icon is sized to the adapter's launcher icon size. Any failure leaves the views as
 * they were.
 */
package com.rennotix.greenify.applist;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

class IconLoadTask extends AsyncTask<String, CharSequence, Drawable> {

	IconLoadTask(final AppListAdapter adapter, final String packageName, final TextView labelView, final ImageView iconView) {
		this.adapter = adapter;
		this.packageName = packageName;
		this.labelView = labelView;
		this.iconView = iconView;
	}

	@Override
	protected Drawable doInBackground(final String... params) {
		return loadIcon(params);
	}

	@Override
	protected void onPostExecute(final Drawable icon) {
		showIcon(icon);
	}

	@Override
	protected void onProgressUpdate(final CharSequence... text) {
		updateLabel(text);
	}

	/**
	 * The argument is unused, and packageName comes from the constructor. Any exception, such as
	 * an uninstalled package, gives null.
	 */
	protected Drawable loadIcon(final String... package_names) {
		try
		{
			final ApplicationInfo app_info = adapter.packageManager.getApplicationInfo(packageName, 0);
			if (adapter.showLabels) publishProgress(app_info.loadLabel(adapter.packageManager));
			return app_info.loadIcon(adapter.packageManager);
		}	catch (final Exception e) { /* Handle below */ }
		return null;
	}

	protected void updateLabel(final CharSequence... text) {
		// Only the first published value is used, which is the label.
		labelView.setText(text[0]);
	}

	protected void showIcon(final Drawable icon) {
		if (icon != null) {
			// The icon is sized as a square of iconSize pixels before being shown. A null icon
			// changes nothing.
			icon.setBounds(0, 0, adapter.iconSize, adapter.iconSize);
			iconView.setImageDrawable(icon);
		}
	}

	final AppListAdapter adapter;
	private final String packageName;
	private final TextView labelView;
	private final ImageView iconView;
}
