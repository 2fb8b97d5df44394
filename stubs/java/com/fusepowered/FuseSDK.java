/*
 * Stand-in for the Fuse ad SDK, which can't be had here. Keeps the session, dashboard settings,
 * preloaded ads and all registered data in public static fields; calls the listener directly.
 */
package com.fusepowered;

import android.app.Activity;

import com.fusepowered.util.VerifiedPurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class FuseSDK {

    // Dashboard settings: a test sets these.
    public static HashMap<String, String> gameConfiguration = new HashMap<String, String>();
    public static HashMap<String, RewardedInfo> rewardedZones = new HashMap<String, RewardedInfo>();

    public static String appKey;
    public static FuseSDKListener listener;
    public static boolean sessionStarted, sessionPaused, sessionEnded;
    public static HashSet<String> availableAds = new HashSet<String>();
    public static ArrayList<String> shownZones = new ArrayList<String>();
    public static HashMap<String, String> lastShowOptions;
    public static int level = -1;
    public static HashMap<Integer, Integer> currencies = new HashMap<Integer, Integer>();
    public static int[] birthday;
    public static ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();

    public static void reset() {
        gameConfiguration.clear(); rewardedZones.clear(); availableAds.clear();
        shownZones.clear(); currencies.clear(); purchases.clear();
        appKey = null; listener = null; lastShowOptions = null; birthday = null; level = -1;
        sessionStarted = sessionPaused = sessionEnded = false;
        com.fusepowered.fuseapi.FuseAPI.events.clear();
    }

    /**
     * The real SDK reaches its servers before it answers. Here both callbacks run at once, on the
     * caller's thread, before startSession returns.
     */
    public static void startSession(String key, Activity activity, FuseSDKListener l,
                                    HashMap<String, String> options) {
        appKey = key;
        listener = l;
        sessionStarted = true;
        sessionPaused = sessionEnded = false;
        if (l != null) {
            l.sessionStartReceived();
            l.gameConfigurationReceived();
        }
    }

    public static HashMap<String, String> getGameConfiguration() { return gameConfiguration; }

    /**
     * A preload always succeeds at once here, so an ad counts as available right after this call,
     * with no network load that could fail.
     */
    public static void preloadAdForZoneID(String zone) { availableAds.add(zone); }

    public static boolean isAdAvailableForZoneID(String zone) { return availableAds.contains(zone); }

    public static boolean zoneHasRewarded(String zone) { return rewardedZones.containsKey(zone); }

    public static RewardedInfo getRewardedInfoForZoneID(String zone) { return rewardedZones.get(zone); }

    /**
     * Nothing is displayed. For a zone with a reward, the reward callback and then adWillClose
     * fire before this method returns, so the caller sees the whole ad finish inside the call.
     */
    public static void showAdForZoneID(String zone, HashMap<String, String> options) {
        if (!availableAds.remove(zone)) {
            if (listener != null) listener.adFailedToDisplay();
            return;
        }
        shownZones.add(zone);
        lastShowOptions = options;
        if (listener == null) return;
        RewardedInfo info = rewardedZones.get(zone);
        if (info != null) listener.rewardedAdCompleteWithObject(info);
        listener.adWillClose();
    }

    public static void registerLevel(int l) { level = l; }

    public static void registerCurrency(int type, int balance) { currencies.put(type, balance); }

    public static void registerBirthday(int y, int m, int d) { birthday = new int[] {y, m, d}; }

    public static void registerInAppPurchase(VerifiedPurchase p) { purchases.add(p); }

    public static void pauseSession() { sessionPaused = true; }

    public static void resumeSession(Activity activity) { sessionPaused = false; }

    public static void endSession() { sessionEnded = true; sessionStarted = false; }
}
