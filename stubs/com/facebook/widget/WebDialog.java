// Stand-in for the Facebook SDK 3 WebDialog: with no open session it shows nothing and reports a failure to its listener.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private OnCompleteListener onCompleteListener;

    private WebDialog(Context context, OnCompleteListener listener) {
        super(context);
        onCompleteListener = listener;
    }

    @Override
    public void show() {
        onCompleteListener.onComplete(null, new FacebookException("Facebook session is not open"));
    }

    public static class RequestsDialogBuilder {

        private Context context;
        private OnCompleteListener listener;

        /**
         * The session and parameters are ignored, so no request is ever sent, unlike the SDK
         * builder.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            this.context = context;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, listener);
        }
    }
}
