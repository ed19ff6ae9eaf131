/*
 * Runnable that reports a failed user-posts parse to the callback as a false result with no data.
 */
package com.ixberel.machi;

class UserPostsFailureTask implements Runnable {

    private final ConnectionService.RequestDelegate callback;

    UserPostsFailureTask(UserPostsParseTask outer, ConnectionService.RequestDelegate callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onResult(false, null);
    }
}
