/*
 * Handles the HTTP reply to a comment fetch for one post: a null response reports failure at once;
 * otherwise the post's existing comments are cleared and parsing is queued on Singleton.dbHandler.
 */
package com.ixberel.machi;

class CommentsResponseHandler implements ConnectionService.HttpRequestDelegate {

	private final ConnectionService.RequestDelegate callback;
	private final String postID;

	CommentsResponseHandler(ConnectionService.RequestDelegate delegate,
			String postID) {
		callback = delegate;
		this.postID = postID;
	}

        @Override
	public void didGetResponse(String url, String response) {

		if (response == null) {
			callback.onResult(false, null);
		} else {

			// get post data object to clear
			Singleton.postDataObject.clearComments(postID);

                        Singleton.dbHandler.post(new CommentsParseTask( response, postID, callback));
		}
	}
}
