/*
 * Bridges the Fuse SDK for scripts: sessions, ads, and reporting of level, currency, birthday,
 * events and in-app purchases. start_session stores the script's instance id and creates the
 * MessageCallback that receives SDK callbacks. Until it runs, gd_instance_id is -1 and show_adzone
 * sends no daily-cap notice. The API key comes from the project setting "fuseboxx/api_key" in the
 * constructor. Pause, resume and destroy of the main activity pause, resume and end the Fuse
 * session.
 */
package com.android.godot;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.fusepowered.FuseSDK;
import com.fusepowered.RewardedInfo;
import com.fusepowered.fuseapi.FuseAPI;
import com.fusepowered.util.VerifiedPurchase;

import java.util.HashMap;

public class GodotFuseboxx extends Godot.SingletonBase {

    private final String TAG = "godot_fuseboxx";

    private Activity activity;
    private String fuseboxx_apikey = "";
    /**
     * Held in a field so the listener outlives start_session; each call to start_session replaces
     * it.
     */
    private MessageCallback startSessionCallback = null;
    private int gd_instance_id = -1;

    public GodotFuseboxx(Activity p_activity) {
        registerClass("Fuseboxx", new String[] {"start_session","register_level","add_currency","show_adzone","register_birthday","preload_adzone","register_event","register_iappPurchase"});
        activity = p_activity;

        fuseboxx_apikey = GodotLib.getGlobal("fuseboxx/api_key");


        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    protected void onMainActivityResult(int requestCode, int resultCode, Intent data) {

        super.onMainActivityResult(requestCode, resultCode, data);

    }

    static public Godot.SingletonBase initialize(Activity p_activity) {
        return new GodotFuseboxx(p_activity);
    }

    /**
     * Each call replaces the stored instance id and callback, then starts the session on the UI
     * thread with the key read at construction.
     */
    public void start_session(int instance_id) {
        gd_instance_id = instance_id;
        startSessionCallback = new MessageCallback(activity,instance_id);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.v(TAG, "Starting fuseboxx session for key: " + fuseboxx_apikey);
                FuseSDK.startSession(fuseboxx_apikey, activity, startSessionCallback, null);

            }
        });
    }

    public void preload_adzone (String zone_id) {
        FuseSDK.preloadAdForZoneID(zone_id);
    }

    /**
     * Copies the options into a String map for the SDK, so each option value must be a String. For
     * a zone with rewards, the reward is logged, and the script is told through daily_cap_reached
     * if no ad is available. The ad is still requested on the UI thread in every case.
     */
    public void show_adzone (final String zone_id, Dictionary options) {

        final HashMap<String, String> opt = new HashMap<String, String>();

        String [] keys = options.get_keys();

        for(String key : keys) {

            opt.put(key, (String)options.get(key));
        }

        String rewardItem = null;
        int rewardAmount = 0;

        if (FuseSDK.zoneHasRewarded(zone_id)) {

            RewardedInfo reward = FuseSDK.getRewardedInfoForZoneID(zone_id);

            rewardItem = reward.rewardItem;
            rewardAmount = reward.rewardAmount;

            Log.v(TAG, "Ad zone reward : " + rewardItem + " = " + rewardAmount);

            if ( !FuseSDK.isAdAvailableForZoneID(zone_id)) {

                // -1 means start_session has not run, so there is no script to notify.
                if ( gd_instance_id != -1) {
                    Log.v(TAG, "Ad is not available, daily cap excided.");
                    GodotLib.calldeferred(gd_instance_id, "daily_cap_reached", new Object [] {});
                }
            }

        } else {

            Log.v(TAG, "There are no rewards for the current Ad zone");

        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                FuseSDK.showAdForZoneID(zone_id,opt);

            }
        });


    }

    public void register_level (int level) {
        FuseSDK.registerLevel(level);
    }

    public void add_currency (int type, int balance) {
        FuseSDK.registerCurrency(type, balance);
    }

    public void register_birthday (int year, int month, int day) {
        FuseSDK.registerBirthday(year, month, day);
    }

    /**
     * Each data value must be a Number, or the cast fails. For example, {"score": 120} becomes
     * score → 120 in the map passed to FuseAPI.registerEvent.
     */
    public void register_event (String category, String action, String label, Dictionary data) {

        HashMap<String ,Number> fdata = new HashMap<String,Number>();

        String [] keys = data.get_keys();

        for(String key : keys) {

            fdata.put(key, (Number)data.get(key));
        }

        FuseAPI.registerEvent(category, action, label, fdata);
    }

    /**
     * Builds a VerifiedPurchase from the purchase dictionary. purchaseState must be an Integer and
     * is passed as text (0 becomes "0"). purchaseTime may be any Number and is widened to long.
     * The sku parameter is passed in directly.
     */
    public void register_iappPurchase (Dictionary purchase_info, String sku) {

        VerifiedPurchase verifiedPurchase = new VerifiedPurchase (Integer.toString(((Integer)purchase_info.get("purchaseState"))),
                (String)purchase_info.get("purchaseToken"),
                sku,
                (String)purchase_info.get("orderId"),
                ((Number)purchase_info.get("purchaseTime")).longValue(),
                (String)purchase_info.get("developerPayload"));

        FuseSDK.registerInAppPurchase(verifiedPurchase);
    }




    @Override
    protected void onMainPause () {
        FuseSDK.pauseSession();
    }

    @Override
    protected void onMainResume() {
        FuseSDK.resumeSession(activity);
    }

    @Override
    protected void onMainDestroy() {
        FuseSDK.endSession();

    }


}
