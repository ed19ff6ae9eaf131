/*
 * Runnable built around a single user ID from a post-likes parse. Its run method has an empty
 * body.
 */
package com.ixberel.machi;

class PostLikesUserIdTask implements Runnable {

    private final String userID;

    PostLikesUserIdTask(PostLikesParseTask outer, String userID) {
        this.userID = userID;
    }

    @Override
    public void run() {
    }
}
