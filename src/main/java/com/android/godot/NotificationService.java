/*
 * Posts one fixed notification every time the service is created, and stops itself on each start
 * command. Tapping the notification opens the Godot activity with amount and info extras, and the
 * notification clears itself on that tap.
 */
package com.android.godot;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.godot.game.R;

public class NotificationService extends Service {

	private NotificationManager mNM;
	private final String TAG = "godot_notification";
	
	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public void onCreate() {
		Log.v( TAG, "Creating Notification service" );
		super.onCreate();
		
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// The whole notification is posted in onCreate; onStartCommand stops the service, so the
		// next start creates it again.
		CharSequence text = "Woohoo! Your Daily Bonus is ready to collect.";
		CharSequence title = "Mr Bean Around The World";
		
		
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
        .setContentTitle(title)
        .setContentText(text)
        .setSmallIcon(R.drawable.icon)
        .setAutoCancel(true);
		
		// The PendingIntent to launch our activity if the user selects thi notification
		Intent i = new Intent().setClassName(getApplicationContext(), "com.android.godot.Godot");
		i.putExtra("amount", 100);
		i.putExtra("info", new String[]{(String) text, "beans"});
		
		// The notify call below uses the fixed id 345, so a new post replaces one that is still
		// showing instead of stacking beside it.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,i, 0);
		notification.setContentIntent(contentIntent);
		// Send the notification.
		mNM.notify(345, notification.build() );
	}

	/**
	 * With START_NOT_STICKY, the system does not recreate the service after killing it, so a
	 * notification appears only when the service is explicitly started.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { stopSelf(startId); return START_NOT_STICKY; }
	
	@Override
	public void onDestroy() {
		Log.v( TAG, "Called on destroy method" );
		super.onDestroy();
	}
}
