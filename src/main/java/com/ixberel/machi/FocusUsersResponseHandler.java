/*
 * Handles the HTTP reply to a focus-user fetch: a null response reports false to the callback
 * immediately; any other response is queued for parsing on Singleton.dbHandler.
 */
package com.ixberel.machi;

class FocusUsersResponseHandler implements ConnectionService.HttpRequestDelegate {

	private final ConnectionService.RequestDelegate callback;

	FocusUsersResponseHandler(ConnectionService.RequestDelegate delegate) {
		callback = delegate;
	}

        @Override
	public void didGetResponse(String url, String response) {
		if (response == null) {
			callback.onResult(false, null);
		} else {
                    Singleton.dbHandler.post(new FocusUsersParseTask(response, callback));
                }
		}	
}
