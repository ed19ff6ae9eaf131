// Stand-in for the push service's client (Google Cloud Messaging): register answers a new registration id.
// Pushes reach the app as the service delivers them: a broadcast of com.google.android.c2dm.intent.RECEIVE
// with the payload as extras.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * Ignores senderIds and contacts no server, so each call makes a new random id.
     */
    public String register(String... senderIds) throws IOException {
        return "registration-" + UUID.randomUUID();
    }
}
