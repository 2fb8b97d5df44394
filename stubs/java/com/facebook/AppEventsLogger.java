/*
 * Stand-in for the Facebook Android SDK 3 AppEventsLogger (Facebook can't be had here): logged
 * events are kept in order in the static list events instead of being sent.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {

    public static class Event {
        public final String name;
        public final Bundle parameters;

        Event(String name, Bundle parameters) {
            this.name = name;
            this.parameters = parameters;
        }
    }

    public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        events.add(new Event(eventName, parameters == null ? null : new Bundle(parameters)));
    }
}
