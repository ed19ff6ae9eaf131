/*
 * Reports success to the callback with the parsed news objects in a map under "postNews".
 */
package com.ixberel.machi;

import java.util.ArrayList;
import java.util.HashMap;

class PostNewsSuccessTask implements Runnable {

    private final ArrayList newsArray;
    private final ConnectionService.RequestDelegate callback;

    PostNewsSuccessTask(PostNewsParseTask outer, ArrayList newsArray, ConnectionService.RequestDelegate callback) {
        this.newsArray = newsArray;
        this.callback = callback;
    }

    @Override
    public void run() {
        HashMap<String, Object> output = new HashMap<>();
        output.put("postNews", newsArray);
        callback.onResult(true, output);
    }
}
