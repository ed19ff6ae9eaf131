// Stand-in for the Facebook SDK 3 Session: a sign-in that never opens; opening reports a failed login.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        activeSession = new Session();
        callback.call(activeSession, SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Facebook sign-in is not available"));
        return activeSession;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public boolean isOpened() {
        return false;
    }

    /**
     * Always false here, whereas the SDK returns true when the result belongs to its pending login
     * request.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
