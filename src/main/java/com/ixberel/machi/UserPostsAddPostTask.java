/*
 * Adds one parsed post to the shared post data through addPost, using the "user" list and false as
 * the third argument.
 */
package com.ixberel.machi;

class UserPostsAddPostTask implements Runnable {

    private final PostObject postObject;

    UserPostsAddPostTask(UserPostsParseTask outer, PostObject postObject) {
        this.postObject = postObject;
    }

    @Override
    public void run() {
        Singleton.postDataObject.addPost(postObject, "user", false);
    }
}
