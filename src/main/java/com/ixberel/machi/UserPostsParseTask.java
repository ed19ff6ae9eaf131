/*
 * Parses a JSON array of posts into PostObject instances, each with its author taken from the
 * entry's user fields. It queues each post for UserPostsAddPostTask on Singleton.handler, all
 * inside a database transaction. When the loop finishes it posts UserPostsDoneTask with the parsed
 * array, which uses the array's length. If any step throws, it posts UserPostsFailureTask instead.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

class UserPostsParseTask implements Runnable {

    private final String response;
    private final ConnectionService.RequestDelegate callback;

    UserPostsParseTask(UserPostsResponseDelegate outer, String result, ConnectionService.RequestDelegate callback) {
        this.response = result;
        this.callback = callback;
    }

    @Override
    public void run() {
        SQLiteDatabase db = Singleton.dbManager.getDataBase();
        try {
            db.beginTransaction();

            // Malformed JSON throws here, so the catch reports failure before any post is queued.
            JSONArray jArray = new JSONArray(response);
            for (int a = 0; a < jArray.length(); a++) {
                JSONObject data = jArray.getJSONObject(a);
                PostObject postObject = new PostObject();
                postObject.postID = data.getString("postID");
                postObject.message = data.getString("message");
                postObject.postPicture = data.getString("postPicture");
                postObject.commentCount = data.getInt("commentCount");
                postObject.likeCount = data.getInt("likeCount");
                postObject.isLiked = data.getInt("isLiked");
                postObject.timestamp = data.getInt("timestamp");
                postObject.userObject = ConnectionService.convertToUserObject(data);

                // Queued ahead of the done task on the same handler, so every post is added before
                // the callback runs. Posts queued before a failing entry are still added.
                Singleton.handler.post(new UserPostsAddPostTask(this, postObject));
            }
            db.setTransactionSuccessful();
            // The whole array is passed, not a count, because the done task compares its length
            // with 10.
            Singleton.handler.post(new UserPostsDoneTask(this, jArray, callback));
        } catch (Exception e) {
            Singleton.log("PARSE GET USER POST EXCEPTION: " + e.toString());
            Singleton.handler.post(new UserPostsFailureTask(this, callback));
        } finally {
            // Always ends the transaction, rolling it back unless setTransactionSuccessful was
            // reached.
            db.endTransaction();
        }
    }
}
