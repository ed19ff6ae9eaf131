/*
 * Queued Runnable that hands one parsed comment to Singleton.postDataObject.addComment for its
 * post, with false as the last argument.
 */
package com.ixberel.machi;

class AddCommentTask implements Runnable {

		private final String postID;
		private final CommentObject commentObject;

		AddCommentTask(String postID, CommentObject commentObject) {
			this.postID = postID;
			this.commentObject = commentObject;
		}

                @Override
		public void run() {
			Singleton.postDataObject.addComment(postID, commentObject, false);
		}
	}
