/*
 * Queued Runnable that reports a finished comment fetch by calling the callback with true and no
 * output.
 */
package com.ixberel.machi;

class CommentsSuccessTask implements Runnable {

		private final ConnectionService.RequestDelegate callback;

		CommentsSuccessTask(ConnectionService.RequestDelegate callback) {

			this.callback = callback;

		}

                @Override
		public void run() {

			callback.onResult(true, null);
		}
	}
