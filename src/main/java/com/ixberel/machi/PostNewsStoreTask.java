/*
 * Stores one parsed post in the shared postObjectDict, keyed by its postID.
 */
package com.ixberel.machi;

class PostNewsStoreTask implements Runnable {

    private final PostObject postObject;

    PostNewsStoreTask(PostNewsParseTask outer, PostObject postObject) {
        this.postObject = postObject;
    }

    @Override
    public void run() {
        Singleton.postDataObject.postObjectDict.put(postObject.postID, postObject);
    }
}
