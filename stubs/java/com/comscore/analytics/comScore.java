/*
 * Stand-in for comScore's analytics SDK (old comScore API), which can't be had here. Keeps the
 * settings and whether the app is in the foreground in public static fields.
 */
package com.comscore.analytics;

import android.content.Context;

public class comScore {

    public static Context appContext;
    public static String appName, customerC2, publisherSecret;
    public static boolean inForeground;

    public static void setAppContext(Context context) { appContext = context; }

    public static void setAppName(String name) { appName = name; }

    public static void setCustomerC2(String c2) { customerC2 = c2; }

    public static void setPublisherSecret(String secret) { publisherSecret = secret; }

    public static void onEnterForeground() { inForeground = true; }

    public static void onExitForeground() { inForeground = false; }
}
