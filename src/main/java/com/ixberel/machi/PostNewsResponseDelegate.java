/*
 * Receives the post-news HTTP reply. A null result fails the callback at once, and any other
 * result is parsed on Singleton.dbHandler.
 */
package com.ixberel.machi;

class PostNewsResponseDelegate implements ConnectionService.HttpRequestDelegate{

    private final ConnectionService.RequestDelegate callback;

    PostNewsResponseDelegate(ConnectionService.RequestDelegate callback) {
        this.callback = callback;
    }

    @Override
    public void didGetResponse(String url, String result) {
        if (result == null) {
            callback.onResult(false, null);
            return;
        }

        Singleton.dbHandler.post(new PostNewsParseTask(this, result, callback));
    }
}
