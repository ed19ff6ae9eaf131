/*
 * Parses a JSON array of users into UserObject entries with interestTime taken from "timestamp",
 * and collects them in the caller's list. Once every entry parses, it stores their user IDs, in
 * response order, as JSON in preferences under "MY_INTERESTED_IN_USER_ID_ARRAY". It then posts
 * MyInterestedInSuccessTask to Singleton.handler. Any exception skips the preference write and
 * posts MyInterestedInFailureTask instead, leaving the stored ID list unchanged.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class MyInterestedInParseTask implements Runnable {

    private final SQLiteDatabase db;
    private final String response;
    private final ArrayList myInterestedUsers;
    private final ConnectionService.RequestDelegate callback;

    MyInterestedInParseTask(MyInterestedInResponseDelegate outer, SQLiteDatabase db, String result, ArrayList myInterestedUsers, ConnectionService.RequestDelegate callback) {
        this.db = db;
        this.response = result;
        this.myInterestedUsers = myInterestedUsers;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            db.beginTransaction();

            JSONArray jArray = new JSONArray(response);
            // The list is a raw ArrayList holding only UserObject instances added here, which the
            // cast in the next loop relies on.
            for (int a = 0; a < jArray.length(); a++) {
                JSONObject data = jArray.getJSONObject(a);
                UserObject userObject = ConnectionService.convertToUserObject(data);
                userObject.interestTime = data.getInt("timestamp");
                myInterestedUsers.add(userObject);
            }
            // Built only after the whole array parsed, so a failing entry never causes a partial
            // ID list to be saved. Example: users A, B and C give the list [A, B, C].
            ArrayList<String> myInterestedInUserIDArray = new ArrayList<>();
            for (Object o : myInterestedUsers) {
                UserObject u = (UserObject) o;
                myInterestedInUserIDArray.add(u.userID);
            }
            db.setTransactionSuccessful();
            Singleton.preferenceEditor.putString("MY_INTERESTED_IN_USER_ID_ARRAY", Singleton.toJSON(myInterestedInUserIDArray));
            // commit writes the preferences synchronously on this thread, before the success
            // callback is posted.
            Singleton.preferenceEditor.commit();
            Singleton.handler.post(new MyInterestedInSuccessTask(this, myInterestedUsers, callback));
        } catch (Exception e) {
            Singleton.log("GET MY INTERESTED IN EXCEPTION: " + e.toString());
            Singleton.handler.post(new MyInterestedInFailureTask(this, callback));
        } finally {
            // Runs on every path. Without setTransactionSuccessful the transaction rolls back.
            db.endTransaction();
        }
    }
}
