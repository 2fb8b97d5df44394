/*
 * Tests local and push notifications end to end. It covers alarms scheduled through the
 * LocalNotification singleton, the service the alarm starts and the notification that service
 * posts, and the gift handed to the script when the game opens from that notification. It also
 * checks how Parse push receive and open broadcasts post notifications or launch the game,
 * depending on ActivityLifecycleHandler's visibility and foreground state.
 */
package com.android.godot;

import static android.app.AlarmManager.*;
import static android.os.Looper.getMainLooper;
import static java.util.Calendar.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import com.apptentive.android.sdk.Apptentive;
import com.facebook.model.GraphUser;
import com.godot.game.R;
import com.parse.*;
import java.util.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationTest extends GameCase {
    Application app = RuntimeEnvironment.getApplication();

    static String cls(Intent i) {
        return i.getComponent().getClassName();
    }

    /**
     * Asserts exactly one scheduled alarm, so the second call in dailyAndOneShotAlarms also shows
     * that a new schedule replaces the old one.
     */
    ScheduledAlarm alarm(int time, boolean daily) throws Exception {
        script("LocalNotification", "setAlarmManager", time, daily);
        List<ScheduledAlarm> l = shadowOf((AlarmManager) app.getSystemService("alarm")).getScheduledAlarms();
        assertEquals(1, l.size());
        return l.get(0);
    }

    @Test
    public void dailyAndOneShotAlarms() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // Picks a zone offset that makes the local time exactly noon right now: if now is 10:00
        // UTC into the day, the offset is 12h minus 10h, which is +2h.
        TimeZone.setDefault(new SimpleTimeZone((int) (43200000 - now % INTERVAL_DAY), "noon"));
        // At noon 9:45 has already passed, so the daily alarm must fall on the next day, less than
        // one day from now.
        ScheduledAlarm a = alarm(9, true);
        Calendar c = getInstance();
        c.setTimeInMillis(a.triggerAtTime);
        // Restores the zone before the assertions, so a failure cannot leave it changed for later
        // tests.
        TimeZone.setDefault(zone);
        assertEquals(Arrays.asList(RTC_WAKEUP, INTERVAL_DAY, 9, 45), Arrays.asList(a.type, a.interval, c.get(HOUR_OF_DAY), c.get(MINUTE)));
        assertTrue(a.triggerAtTime > now && a.triggerAtTime < now + INTERVAL_DAY);
        assertEquals(NotificationReceiver.class.getName(), cls(shadowOf(a.operation).getSavedIntent()));
        // For a one-shot alarm the first argument is a delay in ms, so 60000 should fire about a
        // minute from now, with 5 s allowed for scheduling.
        long t = getInstance().getTimeInMillis() + 60000;
        a = alarm(60000, false);
        assertEquals(Arrays.asList(RTC, 0L), Arrays.asList(a.type, a.interval));
        assertTrue(a.triggerAtTime >= t && a.triggerAtTime < t + 5000);
    }

    @Test
    public void alarmNotifiesAndTapGivesBeans() throws Exception {
        // Firing the alarm's pending broadcast makes the receiver start NotificationService, which
        // the test then runs by hand.
        alarm(1, false).operation.send();
        shadowOf(getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), cls(i));
        assertTrue(shadowOf(Robolectric.buildService(NotificationService.class, i).create().startCommand(0, 1).get()).isStoppedBySelf());
        Notification n = shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(345);
        String text = "Woohoo! Your Daily Bonus is ready to collect.";
        assertEquals("Mr Bean Around The World", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon, n.icon);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification starts Godot, and delivering that intent to the running game
        // hands add_gift at once.
        n.contentIntent.send();
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(Godot.class.getName(), cls(i));
        Dictionary g = new Dictionary();
        g.put("type", "beans");
        g.put("amount", 100);
        g.put("alert", text);
        game.newIntent(new Intent(i));
        assertEquals(g, handed("add_gift")[0]);
        game.close();
        // Relaunching with the tap intent instead leaves the gift for get_notification, which
        // hands it only the first time it is called.
        launch(i);
        script("Parse", "get_notification");
        assertEquals(g, handed("add_gift")[0]);
        GodotLib.handed.clear();
        script("Parse", "get_notification");
        assertNull(handed("add_gift"));
    }

    @Test
    public void noGiftWithoutExtrasOrOfTypeEmpty() throws Exception {
        // Neither a launch intent without extras nor an info array whose type is empty yields a
        // gift.
        script("Parse", "get_notification");
        game.newIntent(new Intent().putExtra("info", new String[] {"a", "empty"}));
        assertNull(handed("add_gift"));
    }

    void push(String action, String data) throws Exception {
        // Broadcasts are limited to the app's package and carry the push JSON as com.parse.Data;
        // idling the looper runs the receiver.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("com.parse.Data", data));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void pushes() throws Exception {
        push("com.parse.push.intent.RECEIVE", "{\"alert\":\"Hello\"}");
        Notification n = shadowOf((NotificationManager) app.getSystemService("notification")).getAllNotifications().get(0);
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Apptentive.reset();
        ParseFacebookUtils.account = new GraphUser("fb" + System.nanoTime(), "B", null, null);
        ParseFacebookUtils.logIn(null, game.get(), (u, e) -> {});
        ParseFacebookUtils.account = null;
        // Logs in with a fresh Facebook account so the open pushes below can show whether the user
        // survives them.
        until(() -> ParseUser.getCurrentUser() != null);
        assertTrue(ActivityLifecycleHandler.isApplicationVisible() && ActivityLifecycleHandler.isApplicationInForeground());
        game.pause();
        assertFalse(ActivityLifecycleHandler.isApplicationInForeground());
        assertTrue(ActivityLifecycleHandler.isApplicationVisible());
        // While paused but still visible, opening a push launches Godot with info set to the alert
        // and type and with the Gift_Amount string parsed to 5. It also queues a pending
        // Apptentive push and keeps the user and the session.
        push("com.parse.push.intent.OPEN", "{\"alert\":\"Hi\",\"type\":\"coins\",\"Gift_Amount\":\"5\",\"apptentive\":1}");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Godot.class.getName(), cls(i));
        assertArrayEquals(new String[] {"Hi", "coins"}, i.getStringArrayExtra("info"));
        assertEquals(5, i.getIntExtra("amount", -1));
        assertNotNull(Apptentive.pendingPush);
        assertNotNull(ParseUser.getCurrentUser());
        assertNotNull(ParseFacebookUtils.getSession());
        game.stop();
        assertFalse(ActivityLifecycleHandler.isApplicationVisible());
        // Once the app is stopped, an open push without a type or amount gives type empty and
        // amount 0, and it logs out both the Parse user and the Facebook session.
        push("com.parse.push.intent.OPEN", "{\"alert\":\"Yo\"}");
        i = shadowOf(app).getNextStartedActivity();
        assertArrayEquals(new String[] {"Yo", "empty"}, i.getStringArrayExtra("info"));
        assertEquals(0, i.getIntExtra("amount", -1));
        assertNull(ParseUser.getCurrentUser());
        assertNull(ParseFacebookUtils.getSession());
        // A fractional amount is truncated, so 2.5 becomes 2.
        push("com.parse.push.intent.OPEN", "{\"amount\":2.5}");
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("amount", -1));
        // Reset again so the pending push does not carry over into other tests.
        Apptentive.reset();
    }
}
