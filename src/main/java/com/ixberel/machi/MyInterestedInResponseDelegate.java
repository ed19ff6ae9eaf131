/*
 * Takes the HTTP reply for the my-interested-in request. A null result fails the callback
 * directly, and anything else is parsed on Singleton.dbHandler into a fresh list.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

class MyInterestedInResponseDelegate implements ConnectionService.HttpRequestDelegate {

    private final ConnectionService.RequestDelegate callback;

    MyInterestedInResponseDelegate(ConnectionService.RequestDelegate callback) {
        this.callback = callback;
    }

    @Override
    public void didGetResponse(String url, String result) {
        if (result == null) {
            callback.onResult(false, null);
            return;
        }

        SQLiteDatabase db = Singleton.dbManager.getDataBase();
        // A fresh list per reply keeps separate responses from sharing or mixing results.
        ArrayList<UserObject> newMyInterestedInUsers = new ArrayList<>();
        Singleton.dbHandler.post(new MyInterestedInParseTask(this, db, result, newMyInterestedInUsers, callback));
    }
}
