package com.rennotix.greenify.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rennotix.greenify.GreenifyShortcut;

/**
 * Hands every received intent to GreenifyShortcut.handleIntent; for a fired Locale setting, the extras of
 * the bundle it carries.
 */
public class BroadcastApi extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final Bundle setting = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		GreenifyShortcut.handleIntent(context, setting == null ? intent : new Intent().putExtras(setting));
	}
}
