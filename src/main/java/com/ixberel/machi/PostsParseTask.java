/*
 * Reads a JSON array of posts into PostObjects with their owners inside a transaction on the
 * shared database, and queues an AddPostTask for each post on Singleton.handler with the fetch
 * mode. After the whole array is read it queues PostsSuccessTask with the array itself, so the
 * page size can be judged. Any exception queues PostsFailureTask, after whichever posts were
 * already queued.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
	 * Parse post results and add to post data object
	 * 
	 */

	class PostsParseTask implements Runnable {

		private final String response;
		private final String mode;
		private final ConnectionService.RequestDelegate callback;

		PostsParseTask(String response, String mode,
				ConnectionService.RequestDelegate callback) {
			this.response = response;
			this.mode = mode;
			this.callback = callback;
		}

                @Override
		public void run() {

			final SQLiteDatabase db = Singleton.dbManager.getDataBase();

			try {
				db.beginTransaction();

				final JSONArray postArray = new JSONArray(response);

				for (int i = 0; i < postArray.length(); i++) {

					final JSONObject postJsonObject = postArray.getJSONObject(i);
					final PostObject postObject = new PostObject();
					postObject.postID = postJsonObject.getString("postID");
					postObject.message = postJsonObject.getString("message");
					postObject.postPicture = postJsonObject.getString("postPicture");
					// The counts, isLiked and timestamp are read as integers; a missing or
					// non-numeric field throws and fails the whole batch.
					postObject.commentCount = postJsonObject.getInt("commentCount");
					postObject.likeCount = postJsonObject.getInt("likeCount");
					postObject.isLiked = postJsonObject.getInt("isLiked");
					postObject.timestamp = postJsonObject.getInt("timestamp");

					final UserObject userObject = ConnectionService.convertToUserObject(postJsonObject);
					postObject.userObject = userObject;

					Singleton.handler.post(new AddPostTask(postObject, mode));

				}

				db.setTransactionSuccessful();

				Singleton.handler.post(new PostsSuccessTask(postArray, mode,
						callback));

			} catch (Exception ex) {
				Singleton.log("PARSE GET POST EXCEPTION: " + ex.toString());
				Singleton.handler.post(new PostsFailureTask(callback));
			} finally {
				db.endTransaction();
			}
		}

	}
