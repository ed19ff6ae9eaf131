/*
 * Queued Runnable that reports a successful like request as true, with no output, to the callback.
 */
package com.ixberel.machi;

class LikeSuccessTask implements Runnable {

	private final ConnectionService.RequestDelegate callback;

	LikeSuccessTask(ConnectionService.RequestDelegate callback) {

		this.callback = callback;
	}

        @Override
	public void run() {

		callback.onResult(true, null);

	}

}
