package com.ixberel.machi;

/**
 * Runnable that reports successful post-likes parsing to the callback with no data attached.
 */
class PostLikesSuccessTask implements Runnable {

    private final ConnectionService.RequestDelegate callback;

    PostLikesSuccessTask(PostLikesParseTask outer, ConnectionService.RequestDelegate callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onResult(true, null);
    }
}
