/*
 * Posts the daily reminder notification when its broadcast arrives. It uses the app's prompt text,
 * a bundled sound, vibration and a blue blinking light. Tapping it opens StartActivity as a
 * launcher start, and a new reminder always replaces the earlier one under one fixed id.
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

public class DailyNotifReceiver extends BroadcastReceiver {


	public void onReceive(Context context, Intent in) {
		
		// The returned instance is not used; the call runs Singleton's setup with this context
		// before anything else.
		Singleton.getInstance(context);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		int iconResId = R.drawable.icon_statusbar_logo;
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setTicker(context.getString(R.string.daily_prompt))
		.setContentTitle(context.getString(R.string.app_name))
		.setContentText(context.getString(R.string.daily_prompt))
		.setWhen(System.currentTimeMillis())
		.setSmallIcon(iconResId);
		Notification noti = mBuilder.getNotification();
		// Auto-cancel removes the notification once the user taps it.
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		
		//sound
		int id = context.getResources().getIdentifier("push_sound", "raw",context.getPackageName()); //get your file's id
		noti.sound = Uri.parse("android.resource://"+context.getPackageName()+"/"+id);

		//vibrate
		noti.vibrate = new long[] {100, 200, 1000000000000000000L};

		//led
		noti.flags |=Notification.FLAG_SHOW_LIGHTS;
		noti.ledARGB = Color.BLUE;
		noti.ledOnMS = 1000;
		noti.ledOffMS = 1000;



		Intent notificationIntent =  new Intent().setClass(context, StartActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		final int MY_NOTIFICATION_ID = 600;
		
		// Cancelling the same fixed id first removes any reminder still showing, so at most one is
		// ever visible.
		nm.cancel(MY_NOTIFICATION_ID);

		// FLAG_UPDATE_CURRENT reuses any existing PendingIntent for request code 0 and swaps in
		// this intent's extras.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		noti.contentIntent = intent;

		nm.notify(MY_NOTIFICATION_ID, noti);

	}
	
	
}
