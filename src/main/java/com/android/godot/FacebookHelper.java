package com.android.godot;

import android.app.Activity;

/**
 * Helper interface for android facebook related functionality.
 */
public interface FacebookHelper {
    public void saveUserData();
    public void saveFacebookFriends();
    public void log_event(Activity activity, String sku, String ticket);
    public void update_fbUser_Age();
    /**
     * class_name, game_objects and startUpdate are handed on to the data sync once the session is
     * found valid.
     */
    public void validateSession(String class_name, Dictionary game_objects, boolean startUpdate);
}
