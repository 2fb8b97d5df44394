package com.android.godot;

/**
 * Helper interface for android facebook related functionality.
 */
public interface FacebookHelper {
    public void saveUserData();
    public void saveFacebookFriends();
    /**
     * openId and facebookData identify the user; facebookSession tells whether a Facebook session
     * exists.
     */
    public void validateSession(String openId, Dictionary facebookData, boolean facebookSession);
}
