/*
 * Exposes Apptentive event engagement and its message center to scripts, and keeps Apptentive's
 * session in step with the activity lifecycle. The constructor starts the session on the UI
 * thread. onMainStop ends the session and sets stopped. onMainResume starts it again only when
 * stopped is set, so a resume with no stop before it does not start the session twice. Each resume
 * also asks Apptentive to handle an opened push, which GodotBroadcastReceiver marks as pending.
 */
package com.android.godot;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.apptentive.android.sdk.Apptentive;

public class GodotApptentive extends Godot.SingletonBase {

    private final String TAG = "godot_apptentive";

    private Activity activity;
    private int gd_instance_id = -1;
    /**
     * True from onMainStop until the next onMainResume.
     */
    private boolean stopped = false;

    public GodotApptentive(Activity p_activity) {
        registerClass("Apptentive", new String[] {"event_engage","start_message_center"});
        activity = p_activity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Apptentive's session start is paired with Apptentive.onStop in onMainStop; after a
                // stop, onMainResume starts it again.
                Apptentive.onStart(activity);
            }
        });
    }

    @Override
    protected void onMainActivityResult(int requestCode, int resultCode, Intent data) {
        super.onMainActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onMainResume() {
        super.onMainResume();

        if (stopped) {
            stopped = false;
            Apptentive.onStart(activity);
        }

        // Returns true when Apptentive acted on a pending push; a false result is not logged.
        boolean ranApptentive = Apptentive.handleOpenedPushNotification(activity);

        if (ranApptentive) {
            Log.v("LifeCycler_Apptentive", "Push notification handled for Apptentive");
        }
    }

    @Override
    protected void onMainPause() {
        super.onMainPause();
    }

    @Override
    protected void onMainDestroy() {
        super.onMainDestroy();
    }

    static public Godot.SingletonBase initialize(Activity p_activity) {
        return new GodotApptentive(p_activity);
    }

    @Override
    protected void onMainStop() {
        super.onMainStop();

        Apptentive.onStop(activity);
        stopped = true;
    }

    public void event_engage(String event_name) {

        // The outcome is only logged; the script caller gets no return value.
        boolean result = Apptentive.engage(activity, event_name);

        if (result) {
            Log.v(TAG, "Engaged with apptentive");
        } else {
            Log.v(TAG, "Failed to engage with apptentive");
        }
    }

    public void start_message_center() {
        // Showing the message center opens UI, so it is posted to the UI thread rather than run on
        // the caller's thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {

                Apptentive.showMessageCenter(activity);
                Log.v(TAG, "Message shown");
            }
        });

    }

}
