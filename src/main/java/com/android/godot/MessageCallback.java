/*
 * Listener that GodotFuseboxx hands to FuseSDK.startSession; it forwards SDK events to the Godot
 * script object whose id it holds. Only two callbacks do work. gameConfigurationReceived sends the
 * server configuration as a Dictionary to set_game_configuration. rewardedAdCompleteWithObject
 * sends the reward item and amount to get_reward. Both use GodotLib.calldeferred and are skipped
 * when the id is -1, as it is after the one-argument constructor.
 */
package com.android.godot;

import android.app.Activity;
import android.util.Log;

import com.fusepowered.FuseError;
import com.fusepowered.FuseSDK;
import com.fusepowered.FuseSDKListener;
import com.fusepowered.IAPOfferInfo;
import com.fusepowered.RewardedInfo;
import com.fusepowered.VGOfferInfo;
import com.fusepowered.util.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class MessageCallback implements FuseSDKListener {

    private Activity caller_activity;
    private final String TAG = "godot_fuseboxx";
    /**
     * -1 means there is no script to notify; only the two-argument constructor sets a real id.
     */
    private int gd_instance_id = -1;

    public MessageCallback(Activity activity) {

        caller_activity = activity;
    }

    public MessageCallback(Activity activity, int instance_id) {

        caller_activity = activity;
        gd_instance_id = instance_id;
    }

    public void sessionStartReceived() {

    }

    public void sessionLoginError(FuseError fuseError) {

    }

    public void gameConfigurationReceived() {

        // A null or empty configuration sends nothing to the script.
        HashMap<String,String> fuse_parameters = FuseSDK.getGameConfiguration();

        if (fuse_parameters != null && fuse_parameters.size() > 0) {

            Dictionary config_values = new Dictionary();

            Set<String> key_list = fuse_parameters.keySet();

            for (String key : key_list) {


                // show_fuse_ad is left out of the Dictionary; all other keys pass through with
                // their string values.
                if (!key.equals("show_fuse_ad")) {
                    config_values.put(key, fuse_parameters.get(key));
                }
            }
            if ( gd_instance_id != -1) {

                // calldeferred queues the call on the script object rather than invoking it
                // immediately.
                GodotLib.calldeferred(gd_instance_id, "set_game_configuration", new Object [] { config_values });
            }

        }
    }

    public void accountLoginComplete(int accountType, String accountId) {

    }

    public void accountLoginError(String accountId, FuseError fuseError) {

    }

    public void notificationAction(String action) {

    }

    public void notificationWillClose() {

    }


    public void friendAdded(String friendId, FuseError fuseError) {

    }

    public void friendRemoved(String friendId, FuseError fuseError) {

    }

    public void friendAccepted(String friendId, FuseError fuseError) {

    }

    public void friendRejected(String friendId, FuseError fuseError) {

    }

    public void friendsMigrated(String friendId, FuseError fuseError) {

    }

    public void friendsListUpdated(ArrayList<Player> friends) {

    }

    public void friendsListError(FuseError fuseError) {

    }

    public void purchaseVerification(int status, String productId, String receipt) {

    }

    public void adAvailabilityResponse(boolean available, int numAdsAvailable) {


    }

    public void adWillClose() {

    }

    public void adFailedToDisplay() {

    }

    public void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo) {


        // Logged even when no script id is set.
        Log.v(TAG, "getting rewarded ad for : " + rewardedInfo.rewardItem + " = " + rewardedInfo.rewardAmount);

        if (gd_instance_id != -1) {

            // Arguments go in the order item, then amount.
            GodotLib.calldeferred(gd_instance_id, "get_reward", new Object [] { rewardedInfo.rewardItem, rewardedInfo.rewardAmount });
        }

    }

    public void IAPOfferAcceptedWithObject(IAPOfferInfo iapOfferInfo) {

    }

    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo vgOfferInfo) {

    }

    public void timeUpdated(int time) {

    }

    public void didRecieveGCMRegistrationToken(String register_id) {


    }


}
