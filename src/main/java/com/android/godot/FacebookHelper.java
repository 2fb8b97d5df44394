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
     * openId and facebookData identify the user; facebookSession tells whether a Facebook session
     * exists.
     */
    public void validateSession(String openId, Dictionary facebookData, boolean facebookSession);
}
