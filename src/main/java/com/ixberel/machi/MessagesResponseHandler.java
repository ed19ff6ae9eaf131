/*
 * Handles the HTTP reply to a message fetch: it clears the fetching flag and reports false for a
 * null response. Otherwise it queues MessagesParseTask on Singleton.dbHandler with the database,
 * the starting max timestamp and the user ID.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

class MessagesResponseHandler implements ConnectionService.HttpRequestDelegate {

	private final ConnectionService.RequestDelegate callback;
	private final int currentMaxMessageTimestamp;
	private final String myUserID;

	MessagesResponseHandler(
			ConnectionService.RequestDelegate delegate, int currentMaxMessageTimestamp, String myUserID) {
		callback = delegate;
		this.currentMaxMessageTimestamp = currentMaxMessageTimestamp;
		this.myUserID = myUserID;
	}

        @Override
	public void didGetResponse(String url, String response) {
		
		// Cleared before the null check, so the flag is reset on both the failure and the success
		// path.
		ConnectionService.isFetchingMessage = false;

		if (response == null) {
			callback.onResult(false, null);
		} else {
			final SQLiteDatabase db = Singleton.dbManager.getDataBase();
                        Singleton.dbHandler.post(new MessagesParseTask(currentMaxMessageTimestamp, db, response,
				myUserID, callback));
		}
	}
}
