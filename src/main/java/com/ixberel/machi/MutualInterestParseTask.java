/*
 * Turns a JSON array response into UserObject entries, sets each one's interestTime from its
 * "timestamp" field, and appends them to the caller's list inside a database transaction. The
 * result always goes back through Singleton.handler, as MutualInterestSuccessTask with the list or
 * as MutualInterestFailureTask, so the callback does not run on the thread that parses.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class MutualInterestParseTask implements Runnable {

    private final SQLiteDatabase db;
    private final String response;
    private final ArrayList mutualInterestUsers;
    private final ConnectionService.RequestDelegate callback;

    MutualInterestParseTask(MutualInterestResponseDelegate outer, SQLiteDatabase db, String result, ArrayList mutualInterestUsers, ConnectionService.RequestDelegate callback) {
        this.db = db;
        this.response = result;
        this.mutualInterestUsers = mutualInterestUsers;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            db.beginTransaction();

            JSONArray jArray = new JSONArray(response);
            // Any bad entry throws and skips the rest. Users already appended are then never
            // delivered, because the failure task carries no list.
            for (int a = 0; a < jArray.length(); a++) {
                JSONObject data = jArray.getJSONObject(a);
                int timestamp = data.getInt("timestamp");
                UserObject userObject = ConnectionService.convertToUserObject(data);
                userObject.interestTime = timestamp;
                mutualInterestUsers.add(userObject);
            }
            db.setTransactionSuccessful();
            Singleton.handler.post(new MutualInterestSuccessTask(this, mutualInterestUsers, callback));
        } catch (Exception e) {
            Singleton.log("GET INTERESTED IN ME EXCEPTION: " + e.toString());
            Singleton.handler.post(new MutualInterestFailureTask(this, callback));
        } finally {
            // Always ends the transaction. It is committed only when setTransactionSuccessful was
            // reached, and rolled back otherwise.
            db.endTransaction();
        }
    }
}
