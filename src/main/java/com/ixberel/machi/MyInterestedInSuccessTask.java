/*
 * Reports success to the callback with the parsed users in a map under "INTEREST_USER", the key
 * the other interest and visitor result tasks also use.
 */
package com.ixberel.machi;

import java.util.ArrayList;
import java.util.HashMap;

class MyInterestedInSuccessTask implements Runnable {

    private final ArrayList myInterestedUsers;
    private final ConnectionService.RequestDelegate callback;

    MyInterestedInSuccessTask(MyInterestedInParseTask outer, ArrayList myInterestedUsers, ConnectionService.RequestDelegate callback) {
        this.myInterestedUsers = myInterestedUsers;
        this.callback = callback;
    }

    @Override
    public void run() {
        HashMap<String, Object> output = new HashMap<>();
        output.put("INTEREST_USER", myInterestedUsers);
        callback.onResult(true, output);
    }
}
