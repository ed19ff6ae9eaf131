// Stand-in for the Tapjoy SDK's TapjoyConnect: an offer wall that has no offers here; showOffers only logs.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {

    private static TapjoyConnect instance;
    private String userID;

    /**
     * Ignores appID and secretKey, and unlike the SDK it connects to no server.
     */
    public static void requestTapjoyConnect(Context context, String appID, String secretKey) {
        instance = new TapjoyConnect();
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void appResume() {
    }

    public void appPause() {
    }

    public void showOffers() {
        Log.i("TapjoyConnect", "no offer wall here for user " + userID);
    }
}
