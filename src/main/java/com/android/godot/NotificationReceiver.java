/*
 * Starts NotificationService by class name for every broadcast it receives, without reading the
 * intent, so each one leads to the same notification.
 */
package com.android.godot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
	
	private final String TAG = "godot_notification";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v( TAG, "Starting service from Broadcast Receiver" );
		
		//Starting a NotificationService
        Intent service = new Intent().setClassName(context, "com.android.godot.NotificationService" );
        context.startService(service);
	}

}
