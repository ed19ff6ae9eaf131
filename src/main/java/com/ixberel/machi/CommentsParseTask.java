/*
 * Parses a JSON array of comments for one post, inside a transaction on the shared database, and
 * builds a CommentObject with its owner for each entry. Each comment goes to an AddCommentTask
 * queued on Singleton.handler. Once every entry is read it queues CommentsSuccessTask on that same
 * handler, or CommentsFailureTask on any exception, so the result is reported after the queued
 * comment additions.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

class CommentsParseTask implements Runnable {

		private final String response;
		private final String postID;
		private final ConnectionService.RequestDelegate callback;

		CommentsParseTask(String response, String postID,
				ConnectionService.RequestDelegate callback) {
			this.response = response;
			this.postID = postID;
			this.callback = callback;
		}

                @Override
		public void run() {

			final SQLiteDatabase db = Singleton.dbManager.getDataBase();
			try {
				db.beginTransaction();

				final JSONArray commentArray = new JSONArray(response);

				for (int i = 0; i < commentArray.length(); i++) {

					final JSONObject commentJsonObject = commentArray.getJSONObject(i);

					final CommentObject commentObject = new CommentObject();
					commentObject.postID = postID;
					commentObject.comment = commentJsonObject.getString("comment");
					commentObject.commentID = commentJsonObject.getString("commentID");
					commentObject.timestamp = commentJsonObject.getInt("timestamp");

					final UserObject commentOwner = ConnectionService.convertToUserObject(commentJsonObject);
					commentObject.userObject = commentOwner;

					// Comments reach postDataObject through Singleton.handler rather than from
					// this task directly.
					Singleton.handler.post(new AddCommentTask(postID,
							commentObject));
				}

				db.setTransactionSuccessful();

				Singleton.handler.post(new CommentsSuccessTask(callback));

			} catch (Exception ex) {
				// If parsing fails partway, comments already queued are still added, and the
				// failure task is queued after them.
				Singleton.log("GET POST COMMENT EXCEPTION: " + ex.toString());
				Singleton.handler.post(new CommentsFailureTask(callback));
			}

			finally {
				db.endTransaction();
			}

		}

	}
