/*
 * Parses a JSON array of news items, where each entry describes both a post and a news event about
 * it. For each entry it builds a PostObject, queued for storage through PostNewsStoreTask on
 * Singleton.handler, and a PostNewsObject collected into a local list. After the loop the list
 * goes to PostNewsSuccessTask, or PostNewsFailureTask is posted if any field is missing or has the
 * wrong type.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class PostNewsParseTask implements Runnable {

    private final String response;
    private final ConnectionService.RequestDelegate callback;

    PostNewsParseTask(PostNewsResponseDelegate outer, String result, ConnectionService.RequestDelegate callback) {
        this.response = result;
        this.callback = callback;
    }

    @Override
    public void run() {
        SQLiteDatabase db = Singleton.dbManager.getDataBase();
        ArrayList<PostNewsObject> newsArray = new ArrayList<>();
        try {
            db.beginTransaction();

            JSONArray jArray = new JSONArray(response);
            for (int a = 0; a < jArray.length(); a++) {
                JSONObject data = jArray.getJSONObject(a);
                // Post fields come from the post-level keys such as "postMessage" and
                // "postTimestamp". The news object below reads its own "postNewsMessage" and
                // "postNewsTimestamp" from the same entry.
                PostObject postObject = new PostObject();
                postObject.postID = data.getString("postID");
                postObject.message = data.getString("postMessage");
                postObject.postPicture = data.getString("postPicture");
                postObject.commentCount = data.getInt("commentCount");
                postObject.likeCount = data.getInt("likeCount");
                postObject.isLiked = data.getInt("isLiked");
                postObject.timestamp = data.getInt("postTimestamp");
                // The post's author is always the current user, looked up by Singleton.myUserID(),
                // not the user described in the entry.
                postObject.userObject = Singleton.getUserObject(Singleton.myUserID());


                PostNewsObject newsObject = new PostNewsObject();
                newsObject.type = data.getString("type");
                newsObject.postID =  data.getString("postID");
                newsObject.timestamp = data.getInt("postNewsTimestamp");
                newsObject.message = data.getString("postNewsMessage");
                // The user fields in the entry describe who caused the news event, so they go on
                // the news object rather than the post.
                newsObject.userObject = ConnectionService.convertToUserObject(data);
                newsArray.add(newsObject);

                // Posted per entry ahead of the success task, so each post is stored before the
                // callback sees the news list. Entries before a failing one are still stored.
                Singleton.handler.post(new PostNewsStoreTask(this, postObject));
            }

            db.setTransactionSuccessful();
            Singleton.handler.post(new PostNewsSuccessTask(this, newsArray, callback));
        } catch (Exception e) {
            Singleton.log("PARSE GET POST NEWS EXCEPTION: " + e.toString());
            Singleton.handler.post(new PostNewsFailureTask(this, callback));
        } finally {
            // Always ends the transaction, rolling it back unless setTransactionSuccessful was
            // reached.
            db.endTransaction();
        }
    }
}
