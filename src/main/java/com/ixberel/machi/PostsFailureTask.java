/*
 * Queued Runnable that reports a failed post fetch as false, with no output, to the callback.
 */
package com.ixberel.machi;

class PostsFailureTask implements Runnable {

		private final ConnectionService.RequestDelegate callback;

		PostsFailureTask(ConnectionService.RequestDelegate callback) {
			this.callback = callback;
		}

                @Override
		public void run() {
			callback.onResult(false, null);
		}

	}
