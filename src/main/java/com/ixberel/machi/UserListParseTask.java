/*
 * Runs each entry of a JSON array of user records through ConnectionService.convertToUserObject
 * inside a transaction on the given database. It then queues UserListSuccessTask with the entry
 * count on Singleton.handler, or UserListFailureTask if any step throws.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

class UserListParseTask implements Runnable {

	private final SQLiteDatabase db;
	private final String response;
	private final ConnectionService.RequestDelegate callback;

	UserListParseTask(SQLiteDatabase db, String response,
			ConnectionService.RequestDelegate callback) {
		this.db = db;
		this.response = response;
		this.callback = callback;
	}

        @Override
	public void run() {
		
                try {
                    db.beginTransaction();

                    JSONArray userInfoArray = new JSONArray(response);
                    // The count is the array length taken before the loop, so it is reported only
                    // if every entry converts; an empty array reports 0.
                    final int count = userInfoArray.length();

                    for (int i = 0; i < count; i++) {

                            final JSONObject userInfoObject = userInfoArray.getJSONObject(i);

                            ConnectionService.convertToUserObject(userInfoObject);

                    }


                  
                    db.setTransactionSuccessful();

                    Singleton.handler.post(new UserListSuccessTask( count, callback));

        } 
		 catch (Exception ex) {
                    Singleton.handler.post(new UserListFailureTask(callback));
                } finally {
                    db.endTransaction();
                }
            }
}
