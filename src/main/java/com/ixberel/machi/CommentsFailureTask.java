/*
 * Queued Runnable that reports a failed comment fetch by calling the callback with false and no
 * output.
 */
package com.ixberel.machi;

class CommentsFailureTask implements Runnable {

		private final ConnectionService.RequestDelegate callback;

		CommentsFailureTask(ConnectionService.RequestDelegate callback) {
			this.callback = callback;
		}

                @Override
		public void run() {
			callback.onResult(false, null);
		}

	}
