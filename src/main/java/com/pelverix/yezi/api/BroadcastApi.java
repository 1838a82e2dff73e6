package com.pelverix.yezi.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelverix.yezi.GreenifyShortcut;

/** Broadcast API */
public class BroadcastApi extends BroadcastReceiver {


	/**
	 * All handling of the received intent is delegated to GreenifyShortcut.hibernateFromIntent.
	 */
	@Override public void onReceive(final Context context, final Intent intent) {
		GreenifyShortcut.hibernateFromIntent(context, intent);
	}

}
