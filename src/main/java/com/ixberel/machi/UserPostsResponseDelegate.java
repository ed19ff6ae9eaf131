/*
 * Handles the user-posts HTTP reply. A null result fails the callback at once. Otherwise it
 * optionally clears the "user" posts and hands parsing to Singleton.dbHandler.
 */
package com.ixberel.machi;

class UserPostsResponseDelegate implements ConnectionService.HttpRequestDelegate{

    private final ConnectionService.RequestDelegate callback;
    private final boolean refreshData;

    UserPostsResponseDelegate(ConnectionService.RequestDelegate callback, boolean refreshData) {
        this.callback = callback;
        this.refreshData = refreshData;
    }

    @Override
    public void didGetResponse(String url, String result) {
        if (result == null) {
            callback.onResult(false, null);
            return;
        }

        if (refreshData) {
            // Cleared only after a non-null reply, so a failed request leaves the current posts in
            // place. If parsing fails, the list stays cleared.
            Singleton.postDataObject.clearPosts("user");
        }

        Singleton.dbHandler.post(new UserPostsParseTask(this, result, callback));
    }
}
