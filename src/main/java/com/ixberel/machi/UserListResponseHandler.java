/*
 * Handles the HTTP reply to a user-list fetch: a null response reports false immediately;
 * otherwise it takes the shared database from dbManager and queues UserListParseTask with it on
 * Singleton.dbHandler.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

class UserListResponseHandler implements ConnectionService.HttpRequestDelegate {

	private final ConnectionService.RequestDelegate callback;
        
	UserListResponseHandler(ConnectionService.RequestDelegate delegate) {
		callback = delegate;
	}

	@Override
	public void didGetResponse(String url, String response) {


		 if (response == null) {
			callback.onResult(false, null);
		} else {
			final SQLiteDatabase db = Singleton.dbManager.getDataBase();
                         Singleton.dbHandler.post(new UserListParseTask(db, response, callback));
		}

		
		}
	}
