/*
 * Parses a JSON array of likes and queues one AddLikeTask per entry on Singleton.handler, built
 * from the entry's "userID". It does this inside a database transaction that it opens itself.
 * After the loop it posts PostLikesSuccessTask, or PostLikesFailureTask if anything throws.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

class PostLikesParseTask implements Runnable {

    private final String response;
    private final ConnectionService.RequestDelegate callback;

    PostLikesParseTask(PostLikesResponseDelegate outer, String result, ConnectionService.RequestDelegate callback) {
        this.response = result;
        this.callback = callback;
    }

    @Override
    public void run() {
        SQLiteDatabase db = Singleton.dbManager.getDataBase();
        try {
            db.beginTransaction();

            JSONArray jArray = new JSONArray(response);
            for (int a = 0; a < jArray.length(); a++) {
                JSONObject data = jArray.getJSONObject(a);
                String userID = data.getString("userID");
                ConnectionService.convertToUserObject(data);
                // Queued on the same handler ahead of the success task, so every like is added
                // before the callback runs. Likes queued before a failing entry still run.
                Singleton.handler.post(new AddLikeTask(userID));
            }

            db.setTransactionSuccessful();
            Singleton.handler.post(new PostLikesSuccessTask(this, callback));
        } catch (Exception e) {
            Singleton.log("GET POST LIKE EXCEPTION: " + e.toString());
            Singleton.handler.post(new PostLikesFailureTask(this, callback));
        } finally {
            // Always ends the transaction, rolling it back unless setTransactionSuccessful was
            // reached.
            db.endTransaction();
        }
    }
}
