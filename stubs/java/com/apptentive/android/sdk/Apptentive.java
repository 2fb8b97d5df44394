/*
 * Stand-in for the Apptentive feedback SDK, which can't be had here. Keeps the session, the
 * dashboard's interactions (set by a test), engaged events, message center showings and the
 * pending push (one whose Parse payload has an "apptentive" key) in public static fields.
 */
package com.apptentive.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;

public class Apptentive {

    // Dashboard setting: events that have an interaction. A test sets these.
    public static HashSet<String> interactions = new HashSet<String>();

    public static boolean sessionRunning;
    public static ArrayList<String> engagedEvents = new ArrayList<String>();
    public static int messageCenterShown;
    public static Thread messageCenterThread;
    public static Intent pendingPush;
    public static ArrayList<Intent> handledPushes = new ArrayList<Intent>();

    public static void reset() {
        interactions.clear(); engagedEvents.clear(); handledPushes.clear();
        sessionRunning = false; messageCenterShown = 0; messageCenterThread = null; pendingPush = null;
    }

    public static void onStart(Activity activity) { sessionRunning = true; }

    public static void onStop(Activity activity) { sessionRunning = false; }

    public static boolean engage(Context context, String event) {
        engagedEvents.add(event);
        return interactions.contains(event);
    }

    public static void showMessageCenter(Context context) {
        // Only counts and notes the thread; the SDK would open the message center screen.
        messageCenterShown++;
        messageCenterThread = Thread.currentThread();
    }

    public static void setPendingPushNotification(Context context, Intent intent) {
        pendingPush = null;
        try {
            String data = intent.getStringExtra("com.parse.Data");
            if (data != null && new JSONObject(data).has("apptentive")) pendingPush = intent;
        } catch (Exception notOurs) {
        }
    }

    public static boolean handleOpenedPushNotification(Activity activity) {
        if (pendingPush == null) return false;
        handledPushes.add(pendingPush);
        pendingPush = null;
        return true;
    }
}
