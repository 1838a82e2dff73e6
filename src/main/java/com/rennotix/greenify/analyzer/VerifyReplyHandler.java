/*
 * Handles the verification service's single reply by unbinding first, then mapping msg.what 1, 0
 * and -1 to success, pending and failure with arg1 passed along. Any other value becomes
 * onFailure(-1).
 */
package com.rennotix.greenify.analyzer;

import android.os.Handler;
import android.os.Message;

class VerifyReplyHandler extends Handler {

	@Override public void handleMessage(final Message msg) {
		connection.owner.context.unbindService(connection.owner.serviceConnection);
		switch(msg.what) {
		case 1:  	connection.owner.callback.onSuccess(msg.arg1); 	break;
		case 0:     connection.owner.callback.onPending(msg.arg1); break;
		case -1:  	connection.owner.callback.onFailure(msg.arg1); 	break;
		default:  	connection.owner.callback.onFailure(-1);
		}
	}

	VerifyReplyHandler(final DonationServiceConnection connection) {
		this.connection = connection;
	}

	final DonationServiceConnection connection;
}
