/*
 * Schedules the local notification alarm that sends a broadcast to NotificationReceiver, either
 * daily at a set hour or once after a delay. setAlarmManager, the single method exposed to
 * scripts, builds its PendingIntent with request code 0 and FLAG_UPDATE_CURRENT. A later call
 * therefore matches the same PendingIntent, and AlarmManager replaces the earlier alarm instead of
 * adding a second one.
 */
package com.android.godot;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GodotNotificationManager extends Godot.SingletonBase {

    private final String TAG = "godot_notification";

    private Activity activity;
    private Context context;

    public GodotNotificationManager(Activity p_activity) {
        registerClass("LocalNotification", new String[] {"setAlarmManager"});
        activity = p_activity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * time is an hour of day when setRepeating is true, and milliseconds from now otherwise.
     */
    public void setAlarmManager(int time, boolean setRepeating) {

        Context context = activity.getApplicationContext();

        Intent i = new Intent().setClassName(context, "com.android.godot.NotificationReceiver");

        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Calendar currentDate = Calendar.getInstance();

        if (setRepeating) {

            // time is the hour of day for the daily alarm
            currentDate.set(Calendar.HOUR_OF_DAY, time);
            // Daily alarms fire at minute 45 of the given hour, from tomorrow when that time has
            // already passed today.
            currentDate.set(Calendar.MINUTE, 45);
            currentDate.set(Calendar.SECOND,0);
            // At 22:00 with time 21, 21:45 has already passed, so the first alarm is 21:45
            // tomorrow; with time 23 it is 23:45 today.
            if (currentDate.before(Calendar.getInstance())) {
                currentDate.add(Calendar.DAY_OF_MONTH, 1);
            }

            Date date = new Date(currentDate.getTimeInMillis());

            DateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS");

            String dateFormatted = formatter.format(date);

            Log.v(TAG, "Setting up alarm manager to : " + dateFormatted);

            // RTC_WAKEUP wakes the device for the daily alarm, and INTERVAL_DAY repeats it every
            // 24 hours from the first trigger.
            manager.setRepeating(AlarmManager.RTC_WAKEUP,currentDate.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

        } else {

            // time is a delay in milliseconds from now
            manager.set(AlarmManager.RTC, currentDate.getTimeInMillis() + time, pi);

            // The one-shot alarm above uses RTC, which does not wake the device, so if it falls
            // due while the device sleeps it is delivered at the next wake. For example, time
            // 60000 means one minute from now.
            Date date = new Date(currentDate.getTimeInMillis() + time);

            DateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS");

            String dateFormatted = formatter.format(date);

            Log.v(TAG, "Setting up alarm manager to : " + dateFormatted);
        }
    }

    static public Godot.SingletonBase initialize(Activity p_activity) {
        return new GodotNotificationManager(p_activity);
    }
}
