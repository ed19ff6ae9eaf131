/*
 * Handles the raw HTTP reply. A null result fails the callback at once. Otherwise parsing is
 * posted to Singleton.dbHandler as an InterestedInMeParseTask with a fresh list to fill.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

class InterestedInMeResponseDelegate implements ConnectionService.HttpRequestDelegate{

    private final ConnectionService.RequestDelegate callback;

    InterestedInMeResponseDelegate(ConnectionService.RequestDelegate callback) {
        this.callback = callback;
    }

    @Override
    public void didGetResponse(String url, String result) {
        // Reset before the null check so the flag is cleared on both outcomes, even while parsing
        // is still queued.
        ConnectionService.isFetchingInterestedInMe = false;
        if (result == null) {
            callback.onResult(false, null);
            return;
        }

        SQLiteDatabase db = Singleton.dbManager.getDataBase();
        ArrayList<UserObject> newInterestedInMeUsers = new ArrayList<>();
        Singleton.dbHandler.post(new InterestedInMeParseTask(this, db, result, newInterestedInMeUsers, callback));
    }
}
