package com.parse;

import com.android.godot.GodotApplication;

/** Robolectric makes a new application for each test in one process: Parse's statics go first. */
public class RelaunchedGodotApplication extends GodotApplication {
    @Override
    public void onCreate() {
        // Ahead of super.onCreate, so the previous test's Parse statics are gone first.
        Parse.destroy();
        super.onCreate();
    }
}
