/*
 * Parses a JSON array of user records into UserObjects inside a transaction on the shared
 * database, and saves their IDs as a JSON list under FOCUS_USER_ID_ARRAY in preferences. The
 * parsed list then travels to FocusUsersSuccessTask, or on any exception to FocusUsersFailureTask.
 * Both are queued on Singleton.handler, and both assign the list to Singleton.focusUsers.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class FocusUsersParseTask implements Runnable {

		private final String response;
		private final ConnectionService.RequestDelegate callback;

		FocusUsersParseTask(String response, ConnectionService.RequestDelegate callback) {
			this.response = response;
			this.callback = callback;
		}

                @Override
		public void run() {

			// Created before the try so the failure path can pass on the users parsed before the
			// exception; an empty array or an early error leaves it empty.
			final ArrayList<UserObject> newFocusUsers = new ArrayList<UserObject>();

		
			final SQLiteDatabase db = Singleton.dbManager.getDataBase();
			try {
				db.beginTransaction();

				final JSONArray userInfoArray = new JSONArray(response);

				for (int i = 0; i < userInfoArray.length(); i++) {

					final JSONObject userInfoObject = userInfoArray.getJSONObject(i);
					final UserObject userObject = ConnectionService.convertToUserObject(userInfoObject);
					newFocusUsers.add(userObject);
				}

				db.setTransactionSuccessful();

				final ArrayList<String> focusUserIDArray = new ArrayList<String>();
				for (UserObject uObj : newFocusUsers) {
					focusUserIDArray.add(uObj.userID);
				}
				Singleton.preferenceEditor.putString("FOCUS_USER_ID_ARRAY",
						Singleton.toJSON(focusUserIDArray));
				Singleton.preferenceEditor.commit();
				
				Singleton.handler.post(new FocusUsersSuccessTask(newFocusUsers, callback));
			}
		 catch (Exception ex) {
				Singleton.log("PARSE FOCUS USER EXCEPTION: ");
				Singleton.handler.post(new FocusUsersFailureTask(newFocusUsers, callback));
			} finally {
				db.endTransaction();
			}
		}
	}
