/*
 * Turns each incoming push into a server fetch, a local broadcast once that fetch succeeds, and a
 * status bar notification. Each type posts under its own notification ID, so a new push of the
 * same type replaces the earlier notification. Sound, vibration and light follow stored switches,
 * and tapping the notification opens StartActivity as the launcher would.
 */
package com.ixberel.machi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;

/**
 * Handles a push by its "type": "message" (a new message from "userID"), "interest" (someone is
 * interested in me) or "post" (a like or comment on an own post). Each fetches what it tells of,
 * then lets the open screens know, and posts a notification that opens the app.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The receiver may run with no screen open, so the shared state is set up first.
        Singleton.getInstance(context);
        String type = intent.getStringExtra("type");

        // Unknown or missing types match no branch and are ignored.
        if ("message".equals(type)) {
            String senderUserID = intent.getStringExtra("userID");
            ConnectionService.getMessage(broadcastWhenFetched(context, "NEW_MESSAGE_BROADCAST"));
            // The open chat with the sender shows the message itself.
            if (!senderUserID.equals(Singleton.chattingUserID)) {
                // Remembers whose message the notification is about; committed before the
                // notification is posted.
                Singleton.preferenceEditor.putString("CURRENT_MESSAGE_NOTIFICATION_USER_ID", senderUserID).commit();
                notify(context, 300, context.getString(R.string.you_got_new_message));
            }
        } else if ("interest".equals(type)) {
            ConnectionService.getSelfInfo(broadcastWhenFetched(context, "NEW_INTEREST_BROADCAST"));
            notify(context, 100, context.getString(R.string.ui_notif_interest));
        } else if ("post".equals(type)) {
            ConnectionService.getSelfInfo(broadcastWhenFetched(context, "NEW_POST_COMMENT_BROADCAST"));
            notify(context, 200, context.getString(R.string.ui_notif_post_comment));
        }
    }

    /**
     * Only a successful fetch is broadcast, and only within this app, so listening screens are
     * told only when new data arrived.
     */
    private static ConnectionService.RequestDelegate broadcastWhenFetched(final Context context, final String action) {
        return new ConnectionService.RequestDelegate() {
            @Override
            public void onResult(boolean succeeded, HashMap<String, Object> responseDictionary) {
                if (succeeded) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
                }
            }
        };
    }

    private static void notify(Context context, int notificationID, String text) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setTicker(text)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icon_statusbar_logo);

        Notification notification = builder.getNotification();
        // Removed from the status bar when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Sound, vibration and light as the in-app switches of the notification settings say.
        if (Singleton.preferences.getInt("IN_APP_SOUND_ON", 1) == 1) {
            // Each switch defaults to 1, so sound, vibration and light are all on until turned
            // off; the sound is looked up by name as raw push_sound in this package.
            int resID = context.getResources().getIdentifier("push_sound", "raw", context.getPackageName());
            notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + resID);
        }
        if (Singleton.preferences.getInt("IN_APP_VIBRATION_ON", 1) == 1) {
            // Waits 100 ms, then vibrates for 200 ms.
            notification.vibrate = new long[] {100, 200};
        }
        if (Singleton.preferences.getInt("IN_APP_LED_ON", 1) == 1) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = Color.BLUE;
            // Blinks blue, one second on and one second off.
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
        }

        Intent notificationIntent = new Intent().setClass(context, StartActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share and refresh one
        // pending intent.
        notification.contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager.notify(notificationID, notification);
    }
}
