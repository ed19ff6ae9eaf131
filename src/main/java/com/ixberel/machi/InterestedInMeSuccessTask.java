/*
 * Reports success to the callback, wrapping the parsed users in a map under "INTEREST_USER". The
 * mutual-interest, my-interested-in and visitor success tasks use this same key.
 */
package com.ixberel.machi;

import java.util.ArrayList;
import java.util.HashMap;

class InterestedInMeSuccessTask implements Runnable {

    private final ArrayList interestedUsers;
    private final ConnectionService.RequestDelegate callback;

    InterestedInMeSuccessTask(InterestedInMeParseTask outer, ArrayList interestedUsers, ConnectionService.RequestDelegate callback) {
        this.interestedUsers = interestedUsers;
        this.callback = callback;
    }

    @Override
    public void run() {
        HashMap<String, Object> output = new HashMap<>();
        output.put("INTEREST_USER", interestedUsers);
        callback.onResult(true, output);
    }
}
