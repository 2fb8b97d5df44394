/*
 * Checks Parse account flows against the local server. The installation row carries the ANDROID_ID
 * set at launch, and sign-up, log-out, a wrong password and a correct log-in all go through the
 * Parse singleton.
 */
package com.android.godot;

import static org.junit.Assert.*;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

public class ParseAccountTest extends GameCase {
    @Test
    public void installationIsSavedWithTheDeviceId() throws Exception {
        final String where = "{\"installationId\":\"" + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}";
        until(() -> server("_Installation", where).length() == 1);
        assertEquals("device-1", server("_Installation", where).getJSONObject(0).getString("android_ID"));
    }

    @Test
    public void signUpLogInAndLogOut() throws Exception {
        String name = "player" + System.nanoTime();
        script("Parse", "sign_up", name, "secret", name + "@example.com");
        until(() -> ParseUser.getCurrentUser() != null);
        File id = new File(game.get().getFilesDir(), "identifier.bin");
        // Created after sign-up so the test can show that log_out deletes it.
        assertTrue(id.createNewFile());
        script("Parse", "log_out");
        assertNull(ParseUser.getCurrentUser());
        assertFalse(id.exists());
        await("user_logged_out");
        script("Parse", "log_in", name, "wrong");
        // The test detects the failed log-in by reading the singleton's private error_code through
        // reflection until it is no longer empty.
        Field f = GodotParse.class.getDeclaredField("error_code");
        f.setAccessible(true);
        until(() -> !"".equals(f.get(GodotLib.singletons.get("Parse"))));
        assertNull(ParseUser.getCurrentUser());
        script("Parse", "log_in", name, "secret");
        until(() -> ParseUser.getCurrentUser() != null);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }
}
