/*
 * Runs after a successful user-posts parse. It records whether the reply held fewer than ten
 * entries, then reports success with no data.
 */
package com.ixberel.machi;

import org.json.JSONArray;

class UserPostsDoneTask implements Runnable {

    private final JSONArray jArray;
    private final ConnectionService.RequestDelegate callback;

    UserPostsDoneTask(UserPostsParseTask outer, JSONArray jArray, ConnectionService.RequestDelegate callback) {
        this.jArray = jArray;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Example: 7 entries sets noMoreUserPosts to true, while 10 or more sets it to false. An
        // empty reply also counts as no more posts.
        if (jArray.length() < 10) {
            Singleton.postDataObject.noMoreUserPosts = true;
        } else {
            Singleton.postDataObject.noMoreUserPosts = false;
        }
        callback.onResult(true, null);
    }
}
