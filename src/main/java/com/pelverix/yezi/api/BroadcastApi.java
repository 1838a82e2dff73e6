package com.pelverix.yezi.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelverix.yezi.GreenifyShortcut;

/** Broadcast API */
public class BroadcastApi extends BroadcastReceiver {


	/**
	 * All handling of the received intent is delegated to GreenifyShortcut.hibernateFromIntent. A fired
	 * Locale setting hands on the extras of the bundle it carries.
	 */
	@Override public void onReceive(final Context context, final Intent intent) {
		final Bundle setting = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		GreenifyShortcut.hibernateFromIntent(context, setting == null ? intent : new Intent().putExtras(setting));
	}

}
