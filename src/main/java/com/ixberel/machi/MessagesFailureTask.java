/*
 * Queued Runnable that reports a failed message fetch as false, with no output, to the callback.
 */
package com.ixberel.machi;

class MessagesFailureTask implements Runnable {

		private final ConnectionService.RequestDelegate callback;

		MessagesFailureTask(ConnectionService.RequestDelegate callback) {

			this.callback = callback;
		}

                @Override
		public void run() {
			callback.onResult(false, null);
		}

	}
