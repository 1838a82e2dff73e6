/*
 * Sends one verify request to the bound donation service once the binding connects. The request
 * carries a reply messenger whose handler passes the answer to the manager's listener. A failed
 * send and a later disconnect are both reported as error -1.
 */
package com.pelverix.yezi.core;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class DonationConnection implements ServiceConnection {

	DonationConnection(final DonationManager donation) {
		this.donation = donation;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service) {
		try {
			final Message msg = Message.obtain(null, MSG_VERIFY_DONATION);
			// The reply handler keeps this connection so that it can reach the manager's listener
			// and unbind once the answer arrives.
			msg.replyTo = new Messenger(new ReplyHandler(this));
			new Messenger(service).send(msg);
		} catch (final RemoteException e) {
			donation.listener.onError(-1);
		}
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		donation.listener.onError(-1);
	}

	private static final int MSG_VERIFY_DONATION = 1;

	final DonationManager donation;
}
