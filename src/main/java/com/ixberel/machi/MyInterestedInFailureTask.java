/*
 * Runnable that reports a failed my-interested-in parse to the request callback as a false result
 * with no data.
 */
package com.ixberel.machi;

class MyInterestedInFailureTask implements Runnable {

    private final ConnectionService.RequestDelegate callback;

    MyInterestedInFailureTask(MyInterestedInParseTask outer, ConnectionService.RequestDelegate callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onResult(false, null);
    }
}
