package com.android.godot;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the game: Robolectric plays the Android device and launches com.android.godot.Godot
 * under GodotApplication; the engine stand-in creates every module named in engine.cfg, and each
 * registered singleton is printed with its methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GodotApplication.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // Exits with 0 only when every test passed, so a calling script can check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // The device id is stored before the activity is built, because the game reads it while
        // starting up.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");
        Robolectric.buildActivity(Godot.class).setup();
        // Runs the tasks that setup posted to the main looper, so the singletons they register are
        // listed too.
        shadowOf(getMainLooper()).idle();
        System.out.println("Started the game with " + GodotLib.singletons.keySet());
    }
}
