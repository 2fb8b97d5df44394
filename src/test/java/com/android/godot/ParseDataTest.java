/*
 * Tests the Parse singleton's data calls: syncing player data with the local datastore and the
 * server, saving highscores, the global leaderboard and ranking, push channels and game
 * configuration. Most steps use ask, which clears handed, calls a method and waits for the named
 * reply. The leaderboard tests use a fresh category name, so rows from earlier runs do not mix in.
 */
package com.android.godot;

import static org.junit.Assert.*;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class ParseDataTest extends GameCase {
    static Object[] ask(String wait, String method, Object... args) throws Exception {
        GodotLib.handed.clear();
        script("Parse", method, args);
        return await(wait);
    }

    static List<ParseObject> pinned() throws Exception {
        return new ParseQuery<ParseObject>("Save").fromLocalDatastore().find();
    }

    static JSONArray rows(String n) throws Exception {
        return server("Leaderboard", "{\"FacebookId\":\"f" + n + "\"}");
    }

    /**
     * Returns 0 while no row exists, so callers can poll before the first save reaches the server.
     */
    static int score(String n, String c) throws Exception {
        JSONArray r = rows(n);
        return r.length() == 0 ? 0 : r.getJSONObject(0).getInt(c + "_highscore");
    }

    /**
     * Signs up a fresh user directly, with FacebookId set to f plus its name, which leaves it as
     * the current user. It then saves the score through the script and waits for the row to
     * appear.
     */
    static String player(String c, int score) throws Exception {
        String n = "u" + System.nanoTime();
        ParseUser u = new ParseUser();
        u.setUsername(n);
        u.setPassword("p");
        u.put("FacebookId", "f" + n);
        u.signUp();
        script("Parse", "save_highscore", "Leaderboard", d(c + "_highscore", score));
        until(() -> score(n, c) == score);
        return n;
    }

    @Test
    public void localDatastore() throws Exception {
        // With no user and no guest flag, begin_sync asks for a login with false.
        assertArrayEquals(new Object[]{false}, ask("login_dialog", "begin_sync", "Save", d("coins", 5), false));
        script("Parse", "set_guest_user", true);
        ask("finish_sync", "begin_sync", "Save", d("coins", 5), false);
        until(() -> pinned().size() == 1);
        assertEquals(5, pinned().get(0).get("coins"));
        // Because a pinned row exists, the pinned coins 5 are handed back instead of the 9 passed
        // in.
        Object[] a = ask("set_player_data", "sync_with_localdatastore", "Save", d("coins", 9), false);
        assertEquals(Arrays.asList(d("coins", 5), false), Arrays.asList(a));
        // Once clear_cache removes the pin, the same call stores the new value.
        ask("finish_sync", "clear_cache", "Save");
        assertEquals(0, pinned().size());
        ask("finish_sync", "sync_with_localdatastore", "Save", d("coins", 9), false);
        until(() -> pinned().size() == 1);
        assertEquals(9, pinned().get(0).get("coins"));
    }

    @Test
    public void beginSyncWithoutFacebookSkipsUndatedPins() throws Exception {
        String n = "u" + System.nanoTime();
        script("Parse", "sign_up", n, "p", n + "@x.io");
        until(() -> ParseUser.getCurrentUser() != null);
        ask("finish_sync", "begin_sync", "Player", d("coins", 4), false);
        ParseObject failed = new ParseObject("Player");
        failed.put("coins", 1);
        // A pin made outside the sync calls, under the cached_data label; the next begin_sync must
        // ignore it and use the server's coins 4.
        failed.pin("cached_data");
        Object[] a = ask("set_player_data", "begin_sync", "Player", d("coins", 0), false);
        assertEquals(Arrays.asList(d("coins", 4), false), Arrays.asList(a));
    }

    @Test
    public void saveHighscoreKeepsTheBest() throws Exception {
        String c = "c" + System.nanoTime(), n = player(c, 50);
        assertEquals(n, rows(n).getJSONObject(0).getString("username"));
        // A lower score is ignored, and settle gives it time to reach the server. After that, 70
        // replaces 50 in the same single row.
        script("Parse", "save_highscore", "Leaderboard", d(c + "_highscore", 30));
        settle(1500);
        assertEquals(50, score(n, c));
        script("Parse", "save_highscore", "Leaderboard", d(c + "_highscore", 70));
        until(() -> score(n, c) == 70);
        assertEquals(1, rows(n).length());
    }

    @Test
    public void leaderboardRankingAndHighscore() throws Exception {
        // a signs up last, so it is the current user: ranked second behind b's 80, with a
        // highscore of 50.
        String c = "c" + System.nanoTime(), b = player(c, 80), a = player(c, 50);
        Object[] list = (Object[]) ask("set_leaderboard_list", "get_global_leaderboard", c)[0];
        assertEquals("[[" + b + ", 80], [" + a + ", 50]]", Arrays.deepToString(list));
        assertArrayEquals(new Object[]{2}, ask("set_player_ranking", "get_global_ranking", c));
        assertArrayEquals(new Object[]{50}, ask("set_user_highscore", "get_user_highscore", c));
        // With no network, the leaderboard request hands leaderboard_offline.
        offline();
        ask("leaderboard_offline", "get_global_leaderboard", c);
    }

    @Test
    public void channels() throws Exception {
        String ch = "ch" + System.nanoTime(),
                w = "{\"installationId\":\"" + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}";
        script("Parse", "channel_subscribe", ch);
        // The subscribed channel shows up in this installation's server row, and unsubscribing
        // removes it.
        until(() -> server("_Installation", w).toString().contains(ch));
        script("Parse", "channel_unsubscribe", ch);
        until(() -> !server("_Installation", w).toString().contains(ch));
    }

    @Test
    public void gameConfiguration() throws Exception {
        String v = "v" + System.nanoTime();
        // Sets a config parameter through the REST API with the master key, then expects to find
        // it in the string handed back.
        HttpURLConnection h = rest("config");
        h.setRequestMethod("PUT");
        h.setDoOutput(true);
        h.getOutputStream().write(("{\"params\":{\"test_config\":\"" + v + "\"}}").getBytes());
        assertEquals(200, h.getResponseCode());
        assertTrue(((String) ask("set_game_configuration", "get_game_configuration")[0]).contains("test_config=" + v));
    }
}
