/*
 * Stand-in for the Facebook Android SDK 3 Session (Facebook sign-in can't be had here): the
 * session of one signed-in account, opened by ParseFacebookUtils. Graph requests answer from it
 * while it is open and its token has not been revoked.
 */
package com.facebook;

import com.facebook.model.GraphUser;

import java.util.List;
import java.util.UUID;

public class Session {

    private final GraphUser user;
    private final List<GraphUser> friends;
    private String accessToken = "stand-in-" + UUID.randomUUID();
    private boolean opened = true;
    private boolean revoked = false;

    public Session(GraphUser user, List<GraphUser> friends) {
        this.user = user;
        this.friends = friends;
    }

    public boolean isOpened() {
        return opened;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        opened = false;
        accessToken = null;
    }

    /** Stand-in only: the token was revoked on Facebook's side; the session stays open but Graph requests fail. */
    public void invalidate() {
        revoked = true;
    }

    boolean canRequest() {
        return opened && !revoked;
    }

    GraphUser getUser() {
        return user;
    }

    List<GraphUser> getFriends() {
        return friends;
    }
}
