/*
 * Runnable that reports a failed post-likes parse to the callback as a false result with no data.
 */
package com.ixberel.machi;

class PostLikesFailureTask implements Runnable {

    private final ConnectionService.RequestDelegate callback;

    PostLikesFailureTask(PostLikesParseTask outer, ConnectionService.RequestDelegate callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onResult(false, null);
    }
}
