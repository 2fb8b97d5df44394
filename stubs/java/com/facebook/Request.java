/*
 * Stand-in for the Facebook Android SDK 3 Graph Request (Facebook can't be had here): "me" and
 * "my friends" are answered from the session's account, later on the main thread. A null, closed
 * or revoked session answers with an AUTHENTICATION_REOPEN_SESSION error.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final GraphUserCallback meCallback;
    private final GraphUserListCallback friendsCallback;

    private Request(Session session, GraphUserCallback meCallback, GraphUserListCallback friendsCallback) {
        this.session = session;
        this.meCallback = meCallback;
        this.friendsCallback = friendsCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    /**
     * Returns nothing here, where the SDK 3 method returns the RequestAsyncTask it starts.
     */
    public void executeAsync() {
        // No Graph API call is made. A usable session answers from the account and friends it was
        // opened with, where the SDK would fetch them over the network.
        final boolean ok = session != null && session.canRequest();
        final Response response = new Response(ok ? null : new FacebookRequestError(
                FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION,
                "Error validating access token: the session is closed or was invalidated."));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (meCallback != null) {
                    meCallback.onCompleted(ok ? session.getUser() : null, response);
                } else if (friendsCallback != null) {
                    friendsCallback.onCompleted(ok ? new ArrayList<GraphUser>(session.getFriends()) : null, response);
                }
            }
        });
    }
}
