package com.rennotix.greenify.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennotix.greenify.GreenifyShortcut;

/**
 * Hands every received intent to GreenifyShortcut.handleIntent.
 */
public class BroadcastApi extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		GreenifyShortcut.handleIntent(context, intent);
	}
}
