/*
 * Stand-in for Parse's Twitter utilities (Twitter sign-in can't be had here). The account signed
 * in to Twitter is the static account, set by a test or the start. logIn and link log in / link
 * through the real Parse SDK with "twitter" authData, so the user, isNew() and linking are the
 * server's.
 */
package com.parse;

import android.content.Context;

import com.parse.twitter.Twitter;

import java.util.HashMap;
import java.util.Map;

import bolts.Task;

public class ParseTwitterUtils {

    /** The account signed in to Twitter, or null: logIn then answers as cancelled. */
    public static Twitter account;

    private static Twitter twitter;

    /** The account last used to log in or link, or null. */
    public static Twitter getTwitter() {
        return twitter;
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked("twitter");
    }

    /**
     * Ignores context and needs no initialize call, unlike Parse, which throws without it.
     */
    public static void logIn(Context context, LogInCallback callback) {
        Map<String, String> authData = authorize();
        ParseFacebookUtils.answer(authData == null ? Task.<ParseUser>forResult(null)
                : ParseUser.logInWithInBackground("twitter", authData), callback);
    }

    public static void link(ParseUser user, Context context, SaveCallback callback) {
        Map<String, String> authData = authorize();
        ParseFacebookUtils.answer(authData == null ? Task.<Void>forError(new ParseException(ParseException.OTHER_CAUSE, "Twitter login was cancelled."))
                : user.linkWithInBackground("twitter", authData), callback);
    }

    private static Map<String, String> authorize() {
        if (account == null) {
            return null;
        }
        twitter = account;
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", twitter.getUserId());
        authData.put("screen_name", twitter.getScreenName());
        // Fixed consumer key and secret, unlike Parse's keys given to initialize.
        authData.put("consumer_key", "stand-in-consumer-key");
        authData.put("consumer_secret", "stand-in-consumer-secret");
        authData.put("auth_token", twitter.getAuthToken());
        authData.put("auth_token_secret", twitter.getAuthTokenSecret());
        return authData;
    }
}
