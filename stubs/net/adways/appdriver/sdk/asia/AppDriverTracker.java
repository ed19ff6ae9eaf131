// Stand-in for the AppDriver SDK's AppDriverTracker: registration with the offer wall does nothing here.
package net.adways.appdriver.sdk.asia;

import android.content.Context;

public class AppDriverTracker {

    public static void requestAppDriver(Context context, int siteID, String siteKey) {
    }
}
