/*
 * Queued Runnable that reports a failed user-list fetch as false, with no output, to the callback.
 */
package com.ixberel.machi;

class UserListFailureTask implements Runnable {

		private final ConnectionService.RequestDelegate callback;

		UserListFailureTask(ConnectionService.RequestDelegate callback) {

			this.callback = callback;
		}

   
                @Override
		public void run() {
			callback.onResult(false, null);
		}

	}
