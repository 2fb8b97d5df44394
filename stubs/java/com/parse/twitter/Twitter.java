/*
 * Stand-in for Parse's Twitter account holder (Twitter sign-in can't be had here): a user id,
 * a screen name and made-up tokens.
 */
package com.parse.twitter;

import java.util.UUID;

public class Twitter {

    private final String userId;
    private final String screenName;
    /**
     * Random per object, not issued by Twitter.
     */
    private final String authToken = "stand-in-" + UUID.randomUUID();
    private final String authTokenSecret = "stand-in-" + UUID.randomUUID();

    public Twitter(String userId, String screenName) {
        this.userId = userId;
        this.screenName = screenName;
    }

    public String getUserId() {
        return userId;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getAuthTokenSecret() {
        return authTokenSecret;
    }
}
