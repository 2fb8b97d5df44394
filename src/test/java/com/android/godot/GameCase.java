/*
 * Base class for the Robolectric game tests. Before each test it fixes the device ANDROID_ID,
 * clears the record of calls handed to the script, sets up the Godot activity and gives the Parse
 * singleton an instance id; after each test it closes the activity. Tests call singletons through
 * script and then wait with until, await or settle, which idle the main looper so posted callbacks
 * run. They check either GodotLib.handed or rows read from the local Parse server with the master
 * key.
 */
package com.android.godot;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches the game, calls its singletons as a script would and reads what the script was handed. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCase {
    /**
     * Instance id handed to Parse at launch; tests also pass it to other singletons' session
     * starts.
     */
    static final int SCRIPT = 7;
    ActivityController<Godot> game;

    @Before
    public void launch() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        launch(null);
    }

    void launch(Intent intent) throws Exception {
        // Cleared on every launch, so a relaunch inside a test only sees calls made after it.
        GodotLib.handed.clear();
        game = Robolectric.buildActivity(Godot.class, intent).setup();
        script("Parse", "set_instance_id", SCRIPT);
    }

    /**
     * Removes the active network so connectivity checks find none and the offline branches run.
     */
    void offline() {
        shadowOf((ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static Dictionary d(String key, Object value) {
        Dictionary d = new Dictionary();
        d.put(key, value);
        return d;
    }

    @After
    public void close() {
        game.close();
    }

    static Object script(String singleton, String method, Object... args) throws Exception {
        return GodotLib.call(singleton, method, args);
    }

    /** Runs the main looper until the condition holds. */
    static void until(Callable<Boolean> condition) throws Exception {
        // Polls every 5 ms for up to 20 seconds and idles the looper between checks. A condition
        // that is already true returns without idling, and the timeout message lists every handed
        // call.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) fail("timed out; handed " + GodotLib.handed);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the script is handed method, and gives its arguments. */
    static Object[] await(final String method) throws Exception {
        // Returns the first matching call, so an earlier call with the same name hides later ones
        // unless handed is cleared.
        until(() -> handed(method) != null);
        return handed(method);
    }

    /** The rows of a class that the server holds (read with the master key). */
    static JSONArray server(String className, String where) throws Exception {
        HttpURLConnection c = rest("classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"));
        // Splitting at the start of input makes next() return the whole response body as one
        // token.
        try (Scanner in = new Scanner(c.getInputStream()).useDelimiter("\\A")) {
            return new JSONObject(in.next()).getJSONArray("results");
        }
    }

    /** A request to the server's REST API with the master key. */
    static HttpURLConnection rest(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        c.setRequestProperty("X-Parse-Application-Id", "godot-game-app-id");
        c.setRequestProperty("X-Parse-Master-Key", "godot-game-local-master-key");
        return c;
    }

    static Object[] handed(String method) {
        // Holds the lock on handed while iterating, so a call appended from another thread cannot
        // disturb the loop.
        synchronized (GodotLib.handed) {
            for (GodotLib.Call call : GodotLib.handed)
                if (call.method.equals(method)) return call.args;
        }
        return null;
    }

    static void settle(long ms) throws InterruptedException {
        // Idles for at least ms, and at least once even for zero. It is used where the expected
        // outcome is that nothing changes, so there is no condition to wait for.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }
}
