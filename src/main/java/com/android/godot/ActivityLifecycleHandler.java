/*
 * Tracks whether the app is visible and in the foreground by counting activity lifecycle callbacks
 * in four static counters, which only ever grow. Each query compares one pair of counters, so
 * several activities that overlap still give the right answer as long as every start is later
 * matched by a stop.
 */
package com.android.godot;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started, resumed, paused and stopped activities so that push handling can
 * tell whether the app is visible or in the foreground.
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;

    /**
     * For example, two starts and one stop give 2 > 1, so the app counts as visible.
     */
    public static boolean isApplicationVisible() {
        return started > stopped;
    }

    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
