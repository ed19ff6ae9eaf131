/*
 * Queued Runnable that reports a successful message fetch as true, passing along the output map
 * with COUNT and LAST_MESSAGE_SENDER_ID.
 */
package com.ixberel.machi;

import java.util.HashMap;

class MessagesSuccessTask implements Runnable {

		private final ConnectionService.RequestDelegate callback;
		private final HashMap output;

		MessagesSuccessTask(ConnectionService.RequestDelegate callback,
				HashMap output) {

			this.callback = callback;
			this.output = output;

		}

                @Override
		public void run() {
			callback.onResult(true, output);

		}

	}
