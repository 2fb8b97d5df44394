/*
 * Handles a tapped Parse push. It records the app open, marks the push pending for Apptentive, and
 * brings up the Godot activity with data from the push. The JSON payload is flattened into a
 * Dictionary. Alert, type and amount are then picked out with fallbacks and put as intent extras
 * "info" (alert, type) and "amount". When ActivityLifecycleHandler reports the app as neither
 * visible nor in the foreground, the stored Facebook session token and the current Parse user are
 * cleared after the activity is started.
 */
package com.android.godot;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.apptentive.android.sdk.Apptentive;
import com.parse.ParseAnalytics;
import com.parse.ParseFacebookUtils;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GodotBroadcastReceiver extends ParsePushBroadcastReceiver {

    private final String TAG = "godot_parse";

    /**
     * Incoming pushes get only the base class's handling; the extra work happens when the user
     * opens one.
     */
    protected void onPushReceive(Context context, Intent intent) {
        super.onPushReceive(context, intent);
    }

    protected void onPushOpen(Context context, Intent intent) {

        ParseAnalytics.trackAppOpened(intent);

        Apptentive.setPendingPushNotification(context, intent);

        Intent i = new Intent().setClassName(context.getApplicationContext(),"com.android.godot.Godot");

        Dictionary push_data = new Dictionary();

        JSONObject jObject;
        String jsonData;

        try {

            // The payload is a JSON string under the extra "com.parse.Data". A parse failure is
            // logged and leaves push_data holding only the keys read before it.
            jsonData = intent.getExtras().getString("com.parse.Data");
            jObject = new JSONObject(jsonData);

            Iterator<String> keys = jObject.keys();

            while( keys.hasNext() ) {
                String key = keys.next();
                // getString also returns non-string values as text, so every non-amount entry is
                // stored as a String.
                String value = jObject.getString(key);

                // Any key containing "amount" in any case is stored under "amount"; a decimal is cut
                // to its whole part and a value that is no number counts as 0.
                if (key.toLowerCase().contains("amount")) {

                    push_data.put("amount", jObject.optInt(key));

                } else {

                    Log.v(TAG, "Push notification key : " + key + " value : " + value);
                    push_data.put(key, value);

                }
            }

        } catch (JSONException err) {

            Log.v(TAG, "JSONException thrown : " + err.getMessage());

        }

        String alert;
        Integer amount;
        String type ;

        // Missing keys fall back to defaults so both extras are always set. For example, a payload
        // of {"alert":"Hi","coin_Amount":"5"} yields info = {"Hi","empty"} and amount = 5.
        if (push_data.get("alert") != null) {

            alert = (String)push_data.get("alert");

        } else {

            alert = "empty";

        }

        if (push_data.get("amount") != null) {

            amount = (Integer)push_data.get("amount");

        } else {

            amount = 0;

        }

        if (push_data.get("type") != null) {

            type = (String)push_data.get("type");

        } else {

            type = "empty";

        }

        i.putExtra("info",new String[]{alert, type});
        i.putExtra("amount",amount.intValue());
        // CLEAR_TOP with SINGLE_TOP delivers the intent to a running Godot activity instead of
        // creating a new instance. NEW_TASK is required to start an activity from a non-activity
        // context.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.getApplicationContext().startActivity(i);


        // Only drop the stored login when the push started the app from the background
        if (ActivityLifecycleHandler.isApplicationVisible() || ActivityLifecycleHandler.isApplicationInForeground()) {

            Log.v(TAG, "Application is already opened dont clear token");

        } else {

            if (ParseFacebookUtils.getSession() != null) {

                Log.v(TAG, "Clearing session token");
                ParseFacebookUtils.getSession().closeAndClearTokenInformation();
            }

            if (ParseUser.getCurrentUser() != null) {
                ParseUser.logOut();
            }

        }
    }

}
