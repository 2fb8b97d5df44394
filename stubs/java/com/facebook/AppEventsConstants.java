/* Stand-in for the Facebook Android SDK 3 AppEventsConstants (Facebook can't be had here): the names the game logs. */
package com.facebook;

public class AppEventsConstants {
    public static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
    public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
}
