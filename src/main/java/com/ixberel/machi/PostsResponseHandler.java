/*
 * Handles the HTTP reply to a post fetch for one mode: a null response reports false. Otherwise,
 * when refreshData is set, that mode's posts are cleared before PostsParseTask is queued on
 * Singleton.dbHandler, so parsed posts are added after the clear.
 */
package com.ixberel.machi;

class PostsResponseHandler implements ConnectionService.HttpRequestDelegate {

	private final ConnectionService.RequestDelegate callback;
	private final boolean refreshData;
	private final String mode;

	PostsResponseHandler(ConnectionService.RequestDelegate delegate,
			boolean refreshData, String mode) {

		callback = delegate;
		this.refreshData = refreshData;
		this.mode = mode;
	}

        @Override
	public void didGetResponse(String url, String response) {

		if (response == null) {

			callback.onResult(false, null);

		} else {

			// get post data object to clear
			if (refreshData) {
				Singleton.postDataObject.clearPosts(mode);
			}
			Singleton.dbHandler.post(new PostsParseTask(response, mode, callback));
		}
	}

}
