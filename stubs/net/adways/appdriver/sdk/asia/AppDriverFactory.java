// Stand-in for the AppDriver SDK's AppDriverFactory: names the stand-in's own offer wall activity.
package net.adways.appdriver.sdk.asia;

import android.content.Context;

public class AppDriverFactory {

    public static Class<?> getPromotionClass(Context context) {
        return PromotionActivity.class;
    }
}
