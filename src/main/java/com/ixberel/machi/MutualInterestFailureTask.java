/*
 * Runnable that reports a failed mutual-interest parse to the request callback as a false result
 * with no data.
 */
package com.ixberel.machi;

class MutualInterestFailureTask implements Runnable {

    private final ConnectionService.RequestDelegate callback;

    MutualInterestFailureTask(MutualInterestParseTask outer, ConnectionService.RequestDelegate callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onResult(false, null);
    }
}
