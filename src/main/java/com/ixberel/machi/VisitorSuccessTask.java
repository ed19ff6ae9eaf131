/*
 * Reports success to the callback with the visitor users in a map under "INTEREST_USER", the same
 * key the interest result tasks use.
 */
package com.ixberel.machi;

import java.util.ArrayList;
import java.util.HashMap;

class VisitorSuccessTask implements Runnable {

    private final ArrayList newVisitorUsers;
    private final ConnectionService.RequestDelegate callback;

    VisitorSuccessTask(VisitorParseTask outer, ArrayList newVisitorUsers, ConnectionService.RequestDelegate callback) {
        this.newVisitorUsers = newVisitorUsers;
        this.callback = callback;
    }

    @Override
    public void run() {
        HashMap<String, Object> output = new HashMap<>();
        output.put("INTEREST_USER", newVisitorUsers);
        callback.onResult(true, output);
    }
}
