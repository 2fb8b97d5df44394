/*
 * Tests the Fuseboxx, CNAnalytics and Apptentive singletons, and how the activity's pause, resume,
 * stop and destroy drive the Fuse, Adobe, comScore and Apptentive sessions. Adobe hits are checked
 * through the debug log enabled in the static block. The libraries' static fields show what the
 * game passed in.
 */
package com.android.godot;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;

import com.adobe.mobile.Config;
import com.apptentive.android.sdk.Apptentive;
import com.comscore.analytics.comScore;
import com.fusepowered.FuseSDK;
import com.fusepowered.RewardedInfo;
import com.fusepowered.fuseapi.FuseAPI;
import com.fusepowered.util.VerifiedPurchase;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ServicesTest extends GameCase {
    static { Config.setDebugLogging(true); }
    /**
     * Expected sdkVersion in every hit, built from the Adobe library version; the test expects it
     * to replace any sdkVersion the script sends.
     */
    static final String V = Config.getVersion() + ":1:1.0";

    @Before
    public void clear() {
        // Runs after GameCase's launch, which already started the Apptentive session, so the
        // running flag is kept across the reset.
        boolean on = Apptentive.sessionRunning;
        Apptentive.reset();
        Apptentive.sessionRunning = on;
        FuseSDK.reset();
    }

    /** The Adobe hit queued with s in it (decoded). */
    static String hit(String s) throws Exception {
        // Decodes each ADBMobile log message and keeps the last queued hit that contains s; the
        // one-element array lets the lambda store it.
        String[] h = {null};
        until(() -> {
            for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("ADBMobile")) {
                String u = URLDecoder.decode(i.msg, "UTF-8");
                if (u.contains("Queued") && u.contains(s)) h[0] = u;
            }
            return h[0] != null;
        });
        return h[0];
    }

    @Test
    public void fuseSessionSendsConfiguration() throws Exception {
        script("Fuseboxx", "start_session", SCRIPT);
        // Without config entries, start_session hands nothing; once show_fuse_ad is set, the
        // handed map holds only the other key.
        assertNull(handed("set_game_configuration"));
        FuseSDK.gameConfiguration.put("k", "v");
        FuseSDK.gameConfiguration.put("show_fuse_ad", "1");
        script("Fuseboxx", "start_session", SCRIPT);
        assertEquals("godot-game-fuse-key", FuseSDK.appKey);
        assertEquals(Collections.singletonMap("k", "v"), await("set_game_configuration")[0]);
    }

    @Test
    public void fuseAdsPayRewards() throws Exception {
        FuseSDK.rewardedZones.put("z", new RewardedInfo("gem", 5));
        script("Fuseboxx", "show_adzone", "z", new Dictionary());
        script("Fuseboxx", "start_session", SCRIPT);
        script("Fuseboxx", "preload_adzone", "z");
        Dictionary o = new Dictionary();
        o.put("skip", "no");
        // The options reach the SDK unchanged and the zone's reward is handed; a second show in
        // the same session reports the daily cap.
        script("Fuseboxx", "show_adzone", "z", o);
        assertEquals(o, FuseSDK.lastShowOptions);
        assertArrayEquals(new Object[] {"gem", 5}, await("get_reward"));
        assertNull(handed("daily_cap_reached"));
        script("Fuseboxx", "show_adzone", "z", o);
        await("daily_cap_reached");
    }

    @Test
    public void fuseRegisters() throws Exception {
        script("Fuseboxx", "register_level", 3);
        script("Fuseboxx", "add_currency", 1, 50);
        script("Fuseboxx", "register_birthday", 2000, 2, 29);
        Dictionary d = new Dictionary();
        d.put("n", 2.5);
        script("Fuseboxx", "register_event", "c", "a", "l", d);
        Dictionary p = new Dictionary();
        p.put("purchaseState", 0);
        p.put("purchaseToken", "t");
        p.put("orderId", "o");
        // Given as a double, yet the recorded purchase prints 9, so the time is converted to an
        // integer type.
        p.put("purchaseTime", 9.0);
        p.put("developerPayload", "d");
        script("Fuseboxx", "register_iappPurchase", p, "sku");
        assertEquals(3, FuseSDK.level);
        assertEquals(50, (int) FuseSDK.currencies.get(1));
        assertArrayEquals(new int[] {2000, 2, 29}, FuseSDK.birthday);
        assertArrayEquals(new Object[] {"c", "a", "l", d}, FuseAPI.events.get(0));
        VerifiedPurchase v = FuseSDK.purchases.get(0);
        assertEquals("0 t sku o 9 d", v.purchaseState + " " + v.purchaseToken + " " + v.productId + " "
                + v.orderId + " " + v.purchaseTime + " " + v.developerPayload);
    }

    @Test
    public void analyticsTracksContextData() throws Exception {
        // Malformed context JSON drops the whole action, as the later log check confirms that no
        // oops hit appears.
        script("CNAnalytics", "TrackAction", "oops", "{bad");
        script("CNAnalytics", "TrackAction", "buy", "{\"a\":1,\"Products\":\";gem\",\"sdkVersion\":\"x\"}");
        script("CNAnalytics", "TrackState", "menu", "{\"b\":2}");
        String a = hit("AMACTION:buy");
        // Products is kept and also copied to the lowercase products variable, and the script's
        // sdkVersion x is replaced by V.
        for (String s : new String[] {"&a=1&", "&Products=;gem&", "&products=;gem", "&sdkVersion=" + V + "&"})
            assertTrue(s, a.contains(s));
        assertTrue(hit("pageName=menu").contains("&b=2&"));
        assertFalse(ShadowLog.getLogsForTag("ADBMobile").toString().contains("oops"));
    }

    @Test
    public void activityDrivesSessions() throws Exception {
        // Reaches Adobe's private preferences through reflection to see the pause date it stores.
        Method m = Class.forName("com.adobe.mobile.StaticMethods").getDeclaredMethod("getSharedPreferences");
        m.setAccessible(true);
        SharedPreferences adobe = (SharedPreferences) m.invoke(null);
        game.pause();
        until(() -> adobe.contains("ADMS_PauseDate"));
        assertTrue(FuseSDK.sessionPaused);
        assertFalse(comScore.inForeground);
        // Clearing the pause date and the log ensures that the resume hit found next comes from
        // this resume.
        adobe.edit().remove("ADMS_PauseDate").commit();
        ShadowLog.clear();
        game.resume();
        assertTrue(hit("appname=sampleapp").contains("&sdkversion=" + V));
        assertFalse(FuseSDK.sessionPaused);
        assertTrue(comScore.inForeground);
        game.pause().stop().destroy();
        assertTrue(FuseSDK.sessionEnded);
    }

    @Test
    public void apptentiveEngagesAndShows() throws Exception {
        script("Apptentive", "event_engage", "win");
        assertEquals(Arrays.asList("win"), Apptentive.engagedEvents);
        // Started from another thread and joined, yet the message center must be shown on the
        // thread that runs the main looper, which here is the test thread.
        Thread t = new Thread(() -> {
            try { script("Apptentive", "start_message_center"); } catch (Exception e) { }
        });
        t.start();
        t.join();
        until(() -> Apptentive.messageCenterShown == 1);
        assertSame(Thread.currentThread(), Apptentive.messageCenterThread);
    }

    @Test
    public void apptentiveSessionAndPush() throws Exception {
        assertTrue(Apptentive.sessionRunning);
        game.pause();
        // A push queued while paused is handled on resume; stopping afterwards ends the session.
        Apptentive.setPendingPushNotification(game.get(), new Intent().putExtra("com.parse.Data", "{\"apptentive\":{}}"));
        game.resume();
        assertEquals(1, Apptentive.handledPushes.size());
        game.pause().stop();
        assertFalse(Apptentive.sessionRunning);
    }
}
