/*
 * Connects to the pro package's verification service: on connect it sends one message with what=1,
 * with a replyTo Messenger wrapping VerifyReplyHandler, which receives the answer. A failed send
 * or a later disconnect is reported as onFailure(-1).
 */
package com.rennotix.greenify.analyzer;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class DonationServiceConnection implements ServiceConnection {

	@SuppressLint("HandlerLeak")
	@Override public void onServiceConnected(final ComponentName component, final IBinder binder) {
		try {
			final Message msg = Message.obtain(null, 1);
			msg.replyTo = new Messenger(new VerifyReplyHandler(this));
			(new Messenger(binder)).send(msg);
		} catch (RemoteException e) {
			owner.callback.onFailure(-1);
		}
	}

	@Override public void onServiceDisconnected(final ComponentName component) {
		owner.callback.onFailure(-1);
	}

	DonationServiceConnection(final DonationManager owner) {
		this.owner = owner;
	}

	final DonationManager owner;
}
