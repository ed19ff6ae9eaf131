/*
 * Receives the mutual-interest HTTP reply. A null result fails the callback immediately, and any
 * other result is parsed later on Singleton.dbHandler.
 */
package com.ixberel.machi;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

class MutualInterestResponseDelegate implements ConnectionService.HttpRequestDelegate {

    private final ConnectionService.RequestDelegate callback;

    MutualInterestResponseDelegate(ConnectionService.RequestDelegate callback) {
        this.callback = callback;
    }

    @Override
    public void didGetResponse(String url, String result) {
        if (result == null) {
            callback.onResult(false, null);
            return;
        }

        SQLiteDatabase db = Singleton.dbManager.getDataBase();
        // A new list per reply, so each parse fills its own result and never touches a list
        // already delivered to a callback.
        ArrayList<UserObject> newMutualInterestUsers = new ArrayList<>();
        Singleton.dbHandler.post(new MutualInterestParseTask(this, db, result, newMutualInterestUsers, callback));
    }
}
