/*
 * Queued Runnable that reports a failed like request as false, with no output, to the callback.
 */
package com.ixberel.machi;

class LikeFailureTask implements Runnable 
{
		private final ConnectionService.RequestDelegate callback;

	LikeFailureTask(ConnectionService.RequestDelegate callback) {
		this.callback = callback;
	}

        @Override
	public void run() {
		callback.onResult(false, null);
	}

}
