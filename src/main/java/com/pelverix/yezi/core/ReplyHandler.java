/*
 * Handles the donation service's reply. It unbinds first, then maps msg.what to a listener
 * callback with msg.arg1 as the status. Unknown codes become onError(-1).
 */
package com.pelverix.yezi.core;

import android.os.Handler;
import android.os.Message;

class ReplyHandler extends Handler {

	ReplyHandler(final DonationConnection connection) {
		this.connection = connection;
	}

	@Override
	public void handleMessage(final Message msg) {
		connection.donation.context.unbindService(connection.donation.connection);
		switch (msg.what) {
		case STATUS_DONATED:
			connection.donation.listener.onDonated(msg.arg1);
			break;
		case STATUS_NOT_DONATED:
			connection.donation.listener.onNotDonated(msg.arg1);
			break;
		case STATUS_ERROR:
			connection.donation.listener.onError(msg.arg1);
			break;
		default:
			connection.donation.listener.onError(-1);
		}
	}

	/**
	 * Reply codes 1, 0 and -1 belong to the service protocol and are separate from
	 * DonationManager's status values.
	 */
	private static final int STATUS_DONATED = 1;
	private static final int STATUS_NOT_DONATED = 0;
	private static final int STATUS_ERROR = -1;

	final DonationConnection connection;
}
