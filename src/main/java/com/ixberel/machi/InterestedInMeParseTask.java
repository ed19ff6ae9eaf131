/*
 * Parses a JSON array response into UserObject entries, stamps each with its "timestamp" value as
 * interestTime, and appends them to the list passed in by the caller. The work runs inside a
 * database transaction. The outcome is always handed back through Singleton.handler, as
 * InterestedInMeSuccessTask carrying the filled list or as InterestedInMeFailureTask, so the
 * callback never runs directly from this task.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class InterestedInMeParseTask implements Runnable {

    private final SQLiteDatabase db;
    private final String response;
    private final ArrayList interestedUsers;
    private final ConnectionService.RequestDelegate callback;

    InterestedInMeParseTask(InterestedInMeResponseDelegate outer, SQLiteDatabase db, String result, ArrayList interestedUsers, ConnectionService.RequestDelegate callback) {
        this.db = db;
        this.response = result;
        this.interestedUsers = interestedUsers;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            db.beginTransaction();

            JSONArray jArray = new JSONArray(response);
            // A malformed array, or an entry with a missing or non-integer "timestamp", throws and
            // jumps to the catch. Users appended before that point stay in the list, but only the
            // success task ever hands the list on.
            for (int a = 0; a < jArray.length(); a++) {
                JSONObject data = jArray.getJSONObject(a);
                int timestamp = data.getInt("timestamp");
                UserObject userObject = ConnectionService.convertToUserObject(data);
                userObject.interestTime = timestamp;
                interestedUsers.add(userObject);
            }
            db.setTransactionSuccessful();
            Singleton.handler.post(new InterestedInMeSuccessTask(this, interestedUsers, callback));
        } catch (Exception e) {
            Singleton.log("GET INTERESTED IN ME EXCEPTION: " + e.toString());
            Singleton.handler.post(new InterestedInMeFailureTask(this, callback));
        } finally {
            // Runs on every path. If setTransactionSuccessful was not reached, the transaction is
            // rolled back.
            db.endTransaction();
        }
    }
}
