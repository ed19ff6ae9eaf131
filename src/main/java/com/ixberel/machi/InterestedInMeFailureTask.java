/*
 * Runnable that reports a failed interested-in-me parse to the request callback as a false result
 * with no data.
 */
package com.ixberel.machi;

class InterestedInMeFailureTask implements Runnable {

    private final ConnectionService.RequestDelegate callback;

    InterestedInMeFailureTask(InterestedInMeParseTask outer, ConnectionService.RequestDelegate callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onResult(false, null);
    }
}
