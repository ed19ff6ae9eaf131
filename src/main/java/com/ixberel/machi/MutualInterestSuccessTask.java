/*
 * Reports success to the callback with the parsed mutual-interest users in a map under
 * "INTEREST_USER", the key shared with the other interest result tasks.
 */
package com.ixberel.machi;

import java.util.ArrayList;
import java.util.HashMap;

class MutualInterestSuccessTask implements Runnable {

    private final ArrayList mutualInterestUsers;
    private final ConnectionService.RequestDelegate callback;

    MutualInterestSuccessTask(MutualInterestParseTask outer, ArrayList mutualInterestUsers, ConnectionService.RequestDelegate callback) {
        this.mutualInterestUsers = mutualInterestUsers;
        this.callback = callback;
    }

    @Override
    public void run() {
        HashMap<String, Object> output = new HashMap<>();
        output.put("INTEREST_USER", mutualInterestUsers);
        callback.onResult(true, output);
    }
}
