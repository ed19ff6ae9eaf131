/*
 * Turns a JSON array of visitor records into UserObjects appended to the caller's list, then posts
 * a success or failure task to Singleton.handler. All the work runs inside one database
 * transaction, which is marked successful only if every record parses. endTransaction in the
 * finally block closes it on both paths, and without the success mark it rolls back. If parsing
 * fails partway through, the records added before the failure stay in visitorUsers.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses visitors on the database handler and delivers the list through Singleton.handler.
 */
class VisitorParseTask implements Runnable {

    private final SQLiteDatabase db;
    private final String response;
    private final ArrayList visitorUsers;
    private final ConnectionService.RequestDelegate callback;

    VisitorParseTask(SQLiteDatabase db, String result, ArrayList visitorUsers, ConnectionService.RequestDelegate callback) {
        this.db = db;
        this.response = result;
        this.visitorUsers = visitorUsers;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            db.beginTransaction();

            JSONArray jArray = new JSONArray(response);
            for (int a = 0; a < jArray.length(); a++) {
                JSONObject data = jArray.getJSONObject(a);
                // The visit time pages the list like the interest time does.
                int timestamp = data.getInt("timestamp");
                UserObject userObject = ConnectionService.convertToUserObject(data);
                userObject.interestTime = timestamp;
                visitorUsers.add(userObject);
            }
            db.setTransactionSuccessful();
            Singleton.handler.post(new VisitorSuccessTask(this, visitorUsers, callback));
        } catch (Exception e) {
            Singleton.log("GET VISITOR EXCEPTION: " + e.toString());
            Singleton.handler.post(new VisitorFailureTask(this, callback));
        } finally {
            db.endTransaction();
        }
    }
}
