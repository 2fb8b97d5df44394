/*
 * Tests Facebook and Twitter sign-in through the Parse singleton against the local server. It
 * covers creating and reusing character data, friends lists and leaderboards, linking accounts,
 * forwarding activity results and logging purchase events. Each login outcome is set by placing
 * accounts in static fields of ParseFacebookUtils and ParseTwitterUtils before calling the script.
 */
package com.android.godot;

import static org.junit.Assert.*;

import android.content.Intent;

import com.facebook.AppEventsLogger;
import com.facebook.model.GraphUser;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.twitter.Twitter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class SignInTest extends GameCase {
    static final String C = "character_info";

    @Before
    public void reset() {
        // Clears the static login fixtures so each test starts with no accounts, no friends and no
        // logged events.
        ParseFacebookUtils.account = null;
        ParseFacebookUtils.friends = new ArrayList<>();
        ParseFacebookUtils.finishedData = null;
        ParseTwitterUtils.account = null;
        AppEventsLogger.events.clear();
    }

    static String id() { return "f" + System.nanoTime(); }

    static String q(String k, String v) { return "{\"" + k + "\":\"" + v + "\"}"; }

    /**
     * The unique_ID of the data dictionary passed as a call's first argument.
     */
    static Object data(Object[] args) { return ((Dictionary) args[0]).get("unique_ID"); }

    /** Facebook login of a new user ids[0] with friends ids[1..] and one who doesn't play. */
    static void fb(String... ids) throws Exception {
        // Sets ids[0] as the account, adds one friend who does not play and then ids[1..] as
        // friends. It waits for two finish_sync replies before returning.
        GodotLib.handed.clear();
        ParseFacebookUtils.account = new GraphUser(ids[0], "n" + ids[0], ids[0] + "@x.io", null);
        ParseFacebookUtils.friends.add(new GraphUser(id(), "x", null, null));
        for (String f : Arrays.asList(ids).subList(1, ids.length)) ParseFacebookUtils.friends.add(new GraphUser(f, f, null, null));
        script("Parse", "facebook_login", C, d("unique_ID", ids[0]), false);
        until(() -> GodotLib.handed.stream().filter(c -> c.method.equals("finish_sync")).count() == 2);
    }

    @Test
    public void facebookLogin() throws Exception {
        // No account is set, so the login is reported as canceled.
        script("Parse", "facebook_login", C, d("unique_ID", 0), false);
        await("user_canceled_login");
        String id = id();
        fb(id);
        String me = ParseUser.getCurrentUser().getObjectId();
        // The character row stores the new user's id, and the user row gets the FacebookId, a
        // username of n plus the id, and the email. With only a non-playing friend,
        // FacebookFriends holds just the player's own id.
        assertTrue(server(C, q("unique_ID", id)).getJSONObject(0).get("userID").toString().contains(me));
        until(() -> server("_User", "{\"FacebookId\":\"" + id + "\",\"username\":\"n" + id + "\",\"email\":\"" + id + "@x.io\"}").length() == 1);
        assertEquals(id, ((Dictionary) handed("fill_login_data")[0]).get("FacebookId"));
        assertEquals("[\"" + id + "\"]", server("facebook_friends", q("FacebookId", id)).getJSONObject(0).get("FacebookFriends").toString());
        assertNotNull(handed("user_logged_in"));
        until(() -> server("_Installation", q("installationId", ParseInstallation.getCurrentInstallation().getInstallationId()))
                .getJSONObject(0).optString("userId").contains(me));

        script("Parse", "log_out");
        // The account from fb stays set, so logging in again finds the existing data: update_ID
        // and set_player_data carry the stored id.
        new File(game.get().getFilesDir(), "identifier.bin").createNewFile();
        GodotLib.handed.clear();
        script("Parse", "facebook_login", C, d("unique_ID", 0), false);
        assertEquals(id, await("update_ID")[0]);
        assertEquals(id, data(await("set_player_data")));
        script("Parse", "log_out");
        Dictionary g = d("unique_ID", id + "z");
        g.put("level", 3);
        // A forced login with a new unique_ID replaces the old character row with the given data.
        script("Parse", "facebook_login", C, g, true);
        await("finish_sync");
        assertEquals(0, server(C, q("unique_ID", id)).length());
        assertEquals(3, server(C, q("unique_ID", id + "z")).getJSONObject(0).getInt("level"));

        script("Parse", "log_out");
        String m = id();
        // An account without an email still creates a user.
        ParseFacebookUtils.account = new GraphUser(m, "n" + m, null, null);
        script("Parse", "facebook_login", C, d("unique_ID", m), false);
        until(() -> server("_User", "{\"FacebookId\":\"" + m + "\",\"username\":\"n" + m + "\"}").length() == 1);

        // Logging in while offline hands no_connection.
        offline();
        script("Parse", "facebook_login", C, d("unique_ID", 0), false);
        await("no_connection");
    }

    @Test
    public void beginSyncChecksFacebookSession() throws Exception {
        String id = id();
        fb(id);
        GodotLib.handed.clear();
        // With a live session, begin_sync hands the stored data, login_dialog true and
        // user_logged_in; once the session is invalidated, it logs the user out.
        script("Parse", "begin_sync", C, d("unique_ID", 0), false);
        assertEquals(id, data(await("set_player_data")));
        assertArrayEquals(new Object[]{true}, handed("login_dialog"));
        assertNotNull(handed("user_logged_in"));
        ParseFacebookUtils.getSession().invalidate();
        script("Parse", "begin_sync", C, d("unique_ID", 0), false);
        await("user_logged_out");
    }

    /**
     * Logs in a new player with the given friends and saves one score for category c.
     */
    static void play(String c, int score, String... ids) throws Exception {
        script("Parse", "log_out");
        fb(ids);
        script("Parse", "save_highscore", "Leaderboard", d(c + "_highscore", score));
        until(() -> server("Leaderboard", q("FacebookId", ids[0])).length() == 1);
    }

    @Test
    public void friendsLeaderboardAndRanking() throws Exception {
        // a scores 5, n scores 9 with no friends, and b scores 3 with friend a. Logged in as b,
        // the friends list holds a and b ordered by score, with b ranked second; logged out, the
        // list covers all three rows.
        String c = id(), a = id(), n = id(), b = id();
        play(c, 5, a);
        play(c, 9, n);
        play(c, 3, b, a);
        script("Parse", "get_friends_leaderboard", c);
        assertEquals("[[n" + a + ", 5], [n" + b + ", 3]]", Arrays.deepToString((Object[]) await("set_leaderboard_list")[0]));
        script("Parse", "get_friends_ranking", c);
        assertEquals(2, await("set_player_ranking")[0]);
        script("Parse", "log_out");
        GodotLib.handed.clear();
        script("Parse", "get_friends_leaderboard", c);
        assertEquals(3, ((Object[]) await("set_leaderboard_list")[0]).length);
    }

    @Test
    public void linkFacebookAndTwitter() throws Exception {
        String n = id();
        script("Parse", "sign_up", n, "pw", n + "@x.io");
        until(() -> ParseUser.getCurrentUser() != null);
        ParseFacebookUtils.account = new GraphUser(n, n, null, null);
        ParseTwitterUtils.account = new Twitter(n, n);
        script("Parse", "facebook_link");
        script("Parse", "twitter_link");
        // Both providers must appear in the user's row, in either order.
        until(() -> server("_User", q("username", n)).getJSONObject(0).toString().matches(".*facebook.*twitter.*|.*twitter.*facebook.*"));
        Intent i = new Intent();
        // Only request code 32665 is forwarded to Facebook.
        game.get().onActivityResult(1, 0, i);
        assertNull(ParseFacebookUtils.finishedData);
        game.get().onActivityResult(32665, 0, i);
        assertSame(i, ParseFacebookUtils.finishedData);
    }

    @Test
    public void twitterLogin() throws Exception {
        String id = id();
        ParseTwitterUtils.account = new Twitter(id, "t" + id);
        script("Parse", "twitter_login", C, d("unique_ID", id), false);
        // Waits for both the user row named t plus the id and the character row.
        until(() -> server("_User", q("username", "t" + id)).length() + server(C, q("unique_ID", id)).length() == 2);
        script("Parse", "log_out");
        script("Parse", "twitter_login", C, d("unique_ID", 0), false);
        // A second login with unique_ID 0 hands the stored id back.
        assertEquals(id, data(await("set_player_data")));
    }

    @Test
    public void logEventLogsPurchase() throws Exception {
        script("Parse", "log_event", "sku", "t1");
        // log_event logs one Facebook purchase event, with the sku as the content id and the
        // second argument as Ticket.
        AppEventsLogger.Event e = AppEventsLogger.events.get(0);
        assertEquals("fb_mobile_purchase", e.name);
        assertEquals("sku", e.parameters.getString("fb_content_id"));
        assertEquals("t1", e.parameters.getString("Ticket"));
    }
}
