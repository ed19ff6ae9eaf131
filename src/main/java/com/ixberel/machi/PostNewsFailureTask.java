/*
 * Runnable that reports a failed post-news parse to the callback as a false result with no data.
 */
package com.ixberel.machi;

class PostNewsFailureTask implements Runnable {

    private final ConnectionService.RequestDelegate callback;

    PostNewsFailureTask(PostNewsParseTask outer, ConnectionService.RequestDelegate callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onResult(false, null);
    }
}
