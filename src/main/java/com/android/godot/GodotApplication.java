/*
 * Application startup that registers ActivityLifecycleHandler for every activity and initializes
 * Parse, with local datastore and Facebook support, from ids kept in string resources.
 */
package com.android.godot;

import android.app.Application;

import com.godot.game.R;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;

public class GodotApplication extends Application {
    private String TAG = "godot_application";

    @Override
    public void onCreate() {
        super.onCreate();

        // GodotBroadcastReceiver later asks this handler whether the app is visible or in the
        // foreground.
        registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());

        Parse.enableLocalDatastore(getApplicationContext());
        Parse.initialize(this, getString(R.string.parse_appid), getString(R.string.parse_clientkey));
        Parse.setLogLevel(Parse.LOG_LEVEL_DEBUG);
        ParseFacebookUtils.initialize(getString(R.string.facebook_appid));

    }
}
