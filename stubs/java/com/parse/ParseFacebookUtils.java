/*
 * Stand-in for Parse's Facebook utilities of the Facebook SDK 3 era (Facebook sign-in can't be
 * had here). The account signed in to Facebook is the static account (with its friends), set by
 * a test or the start. logIn and link open a Session for it and log in / link through the real
 * Parse SDK with "facebook" authData, so the user, isNew() and linking are the server's.
 */
package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import bolts.Continuation;
import bolts.Task;

public class ParseFacebookUtils {

    /** The account signed in to Facebook, or null: logIn then answers as cancelled. */
    public static GraphUser account;
    /** That account's friends, answered by Request.newMyFriendsRequest. */
    public static List<GraphUser> friends = new ArrayList<GraphUser>();

    /** The last activity result handed to finishAuthentication (data null: none yet). */
    public static int finishedRequestCode, finishedResultCode;
    public static Intent finishedData;

    private static Session session;

    /**
     * Only drops the session; the SDK's initialize sets up Facebook with the app id.
     */
    public static void initialize(String appId) {
        session = null;
    }

    public static Session getSession() {
        return session != null && session.isOpened() ? session : null;
    }

    public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
        // Only recorded; the SDK would hand the result to the Facebook session to finish login.
        finishedRequestCode = requestCode;
        finishedResultCode = resultCode;
        finishedData = data;
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked("facebook");
    }

    public static void logIn(Collection<String> permissions, Activity activity, LogInCallback callback) {
        Map<String, String> authData = openSession();
        answer(authData == null ? Task.<ParseUser>forResult(null)
                : ParseUser.logInWithInBackground("facebook", authData), callback);
    }

    public static void link(ParseUser user, Activity activity, SaveCallback callback) {
        Map<String, String> authData = openSession();
        answer(authData == null ? Task.<Void>forError(new ParseException(ParseException.OTHER_CAUSE, "Facebook login was cancelled."))
                : user.linkWithInBackground("facebook", authData), callback);
    }

    private static Map<String, String> openSession() {
        if (account == null) {
            return null;
        }
        session = new Session(account, friends);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", account.getId());
        authData.put("access_token", session.getAccessToken());
        authData.put("expiration_date", iso.format(new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000)));
        return authData;
    }

    /** Hands a login's result to the callback on the UI thread (shared with ParseTwitterUtils). */
    static void answer(Task<ParseUser> task, final LogInCallback callback) {
        task.continueWith(new Continuation<ParseUser, Void>() {
            @Override
            public Void then(Task<ParseUser> t) {
                callback.done(t.getResult(), parseError(t));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    static void answer(Task<Void> task, final SaveCallback callback) {
        task.continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> t) {
                callback.done(parseError(t));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private static ParseException parseError(Task<?> task) {
        Exception e = task.getError();
        return e == null || e instanceof ParseException ? (ParseException) e : new ParseException(e);
    }
}
