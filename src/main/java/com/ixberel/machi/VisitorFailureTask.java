/*
 * Runnable that reports a failed visitor request to the callback as a false result with no data.
 */
package com.ixberel.machi;

class VisitorFailureTask implements Runnable {

    private final ConnectionService.RequestDelegate callback;

    VisitorFailureTask(VisitorParseTask outer, ConnectionService.RequestDelegate callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onResult(false, null);
    }
}
