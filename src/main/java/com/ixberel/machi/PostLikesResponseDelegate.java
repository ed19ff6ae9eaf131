/*
 * Handles the post-likes HTTP reply. On a null result it fails the callback and leaves the stored
 * likes alone. Otherwise it clears the stored likes and hands parsing to Singleton.dbHandler.
 */
package com.ixberel.machi;

/**
 * Response delegate — parse post like list
 */
class PostLikesResponseDelegate implements ConnectionService.HttpRequestDelegate {

    private final ConnectionService.RequestDelegate callback;

    PostLikesResponseDelegate(ConnectionService.RequestDelegate callback) {
        this.callback = callback;
    }

    /* ═══════════════════════════════════════════════════════════
       ConnectionService.HttpRequestDelegate
       ═══════════════════════════════════════════════════════════ */
    @Override
    public void didGetResponse(String url, String result) {
        if (result == null) {
            callback.onResult(false, null);
            return;
        }

        // Cleared here, before parsing is queued, so the list holds only the likes from this
        // reply. If parsing then fails, the list stays empty or partly filled.
        Singleton.postDataObject.postLikes.clear();
        Singleton.dbHandler.post(new PostLikesParseTask(this, result, callback));
    }
}
