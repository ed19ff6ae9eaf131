/*
 * Posts a reminder notification after the device boots if LAST_ENTER_APP_TIME is more than
 * 24*60*60 (86,400) behind Singleton's current timestamp. The notification carries a sound,
 * vibration and a blue blinking light. Tapping it opens StartActivity with the same action and
 * category a launcher start uses.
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

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {

        // Called before Singleton.preferences is read, since this receiver can run without any
        // activity having started.
        Singleton.getInstance(context);

        // A missing entry reads as 0, so the gap becomes the whole current timestamp.
        int lastEnterAppTime = Singleton.preferences.getInt("LAST_ENTER_APP_TIME", 0);

        if(i.getAction().equals("android.intent.action.BOOT_COMPLETED")
                && Singleton.getCurrentTimestamp() - lastEnterAppTime > 24 * 60 * 60) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


            int icon = R.drawable.icon_statusbar_logo;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setTicker(context.getString(R.string.daily_prompt))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.daily_prompt))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(icon);

            Notification notification = builder.getNotification();

            // Auto-cancel removes the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            int resID = context.getResources().getIdentifier("push_sound", "raw", context.getPackageName());
            notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + resID);

            long pattern[] = { 100L, 200L , 1000000000000000000L };
            notification.vibrate = pattern;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;

            //set led
            notification.ledARGB = Color.BLUE;
            // The light stays on for one second and off for one second.
            notification.ledOnMS=1000; //set the blink ms
            notification.ledOffMS=1000;

            Intent notificationIntent = new Intent().setClass(context, StartActivity.class);

            // NEW_TASK is needed to start an activity from a receiver's context. ACTION_MAIN with
            // CATEGORY_LAUNCHER matches how a launcher starts the app.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            int pushGroupID = 600;
            // Cancelling ID 600 and then posting under the same ID keeps at most one of these
            // prompts on screen.
            notificationManager.cancel(pushGroupID);

            // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's
            // extras instead of creating a second one.
            PendingIntent intent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notification.contentIntent = intent;

            notificationManager.notify(pushGroupID, notification);
        }

    }
}
