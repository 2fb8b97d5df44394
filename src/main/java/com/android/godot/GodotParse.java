/*
 * Connects the Godot game to the Parse backend. It handles sign-up and log-in by password,
 * Facebook or Twitter, and keeps player data in step between the Parse cloud and objects pinned in
 * the local datastore under the label "cached_data". Calls from the engine start asynchronous
 * Parse or Facebook requests, and their callbacks report back to the game script through
 * mbGame.callDeferred with signal names such as "finish_sync", "set_player_data" or
 * "user_logged_in". begin_sync is the usual entry point for syncing: depending on isGuestUser, the
 * current Parse user and any Facebook session, it pins data locally, asks for a login dialog,
 * validates the session or goes to parse_data_helper. That helper either pushes values to the
 * server (update_entry) or pulls and merges them (syncPlayerData, then tryLocalThenNetwork).
 */
package com.android.godot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.facebook.AppEventsConstants;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.parse.ConfigCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseACL;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.parse.twitter.Twitter;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Godot singleton bound to one Activity. It owns the activity, the mbGame helper that sends every
 * game-facing notification, and the fbHelper used for Facebook Graph calls and app events.
 */
public class GodotParse extends Godot.SingletonBase {
	
	/**
	 * This field is a non-static instance field, so the static get_Age cannot read it and logs
	 * with the same literal instead.
	 */
	private final String TAG = "godot_parse";
	private Activity activity;
	
	/**
	 * Every result sent back to the game script goes through this object.
	 */
	private MrBeanGame mbGame;
	private ParseUser currentUser;
	private static final int LOGIN_REQUEST = 0;
	
	/**
	 * Read from Settings.Secure in the constructor and stored on the Parse installation under
	 * "android_ID".
	 */
	private String android_id;
	/**
	 * Holds the code or message of the most recent failure in a login or save callback; each new
	 * failure overwrites it.
	 */
	private String error_code = "";
	/**
	 * When true, begin_sync only pins data locally and never touches the server. Set through
	 * set_guest_user and cleared by successful Facebook or Twitter logins.
	 */
	private boolean isGuestUser = false;

	/**
	 * Each name in the list must match a public method of this class, because the engine calls the
	 * methods by these names under the singleton name "Parse".
	 */
	public GodotParse(Activity p_activity) {
		//Add here the methods to be exposed
		registerClass("Parse", new String[]{
				"log_event" ,"sign_up", "log_in", "begin_sync", "set_instance_id", "log_out",
				"set_guest_user", "channel_subscribe", "get_user_highscore","facebook_link",
				"twitter_link","facebook_login", "twitter_login", "sync_with_localdatastore",
				"get_global_leaderboard", "channel_unsubscribe","get_notification", "save_highscore",
				"get_global_ranking","clear_cache", "get_friends_leaderboard", "get_friends_ranking",
				"get_game_configuration"
		});
		
		activity = p_activity;
		// mbGame gets the same activity, and onMainNewIntent passes it again after the intent
		// changes.
		mbGame = new MrBeanGame();
		mbGame.setActivity(p_activity);
		
		//Adds the device id to the current Parse installation
		android_id = Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// The installation update is posted to the UI thread, so it runs after the constructor
		// returns, and the save itself is asynchronous.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ParseInstallation.getCurrentInstallation().put("android_ID", android_id);
				ParseInstallation.getCurrentInstallation().saveInBackground();
			}
		});

	}
	
	// HELPER METHODS
	public static int get_Age(String bday){
		// Any exception while parsing or computing leaves age at 0, and the method returns 0 in
		// that case. Callers therefore cannot tell a failure from an age of zero;
		// update_fbUser_Age treats 0 as "do not store".
		int age = 0;
		try {
			// Parsing the date
			DateFormat dateFormat=new SimpleDateFormat("MM/dd/yyyy");
			// Expects month/day/four-digit year; a string in another shape throws and falls
			// through to the catch block.
			Date birthDate=dateFormat.parse(bday);

			//Initializing calendar objects
			Calendar cal=new GregorianCalendar();
			cal.setTime(birthDate);
			Calendar now=new GregorianCalendar();

			//Calculating the difference
			int differenceYear= now.get(Calendar.YEAR)-cal.get(Calendar.YEAR);
			// month of birth date is greater than current date or 
			//month of birthdate == month of current date and day of birth 
			//date is greater than today's date. 
			if(cal.get(Calendar.MONTH)>now.get(Calendar.MONTH) ||
					cal.get(Calendar.MONTH)==now.get(Calendar.MONTH) && cal.get(Calendar.DAY_OF_MONTH)>now.get(Calendar.DAY_OF_MONTH))
				differenceYear--;

			age = differenceYear;
			Log.v("godot_parse","The user age was callected, results : " + age);
		}
		catch (Exception ex) {
			Log.v("godot_parse","facebook_birthday_failed : " + ex.toString());
		}
		return age;
	}
	
	/**
	 * Creates an account from the three values and signs it up in the background. The outcome is
	 * only logged; nothing is sent to the game and error_code is not touched.
	 */
	public void sign_up(String user_name, String password, String email){
		//Create a new ParseUser and set its properties
		ParseUser user = new ParseUser();
		user.setUsername(user_name);
		user.setPassword(password);
		user.setEmail(email);
		user.signUpInBackground(new SignUpCallback() {

			@Override
			public void done(ParseException e) {
				if (e == null) {
					// Hooray! Let them use app
					Log.v(TAG,"SUCCESS");
				} else {
					// Known error codes get a specific log line; every failure, known or not, also
					// logs the exception message afterwards.
					switch (e.getCode()) {
					case ParseException.CONNECTION_FAILED:
						Log.v(TAG,"LOST CONNECTION TO SERVER");
						break;
					case ParseException.USERNAME_TAKEN:
						Log.v(TAG,"USERNAME ALREADY EXISTS");
						break;
					case ParseException.EMAIL_TAKEN:
						Log.v(TAG,"EMAIL ALREADY EXISTS");
						break;
					case ParseException.EMAIL_NOT_FOUND:
						Log.v(TAG,"EMAIL NOT FOUND");
						break;
					}
					Log.v(TAG,e.getMessage());
				}
			}//end done(...)
		}); //end signUpInBackground()
	}
		
	/**
	 * Passes the engine instance id on to mbGame.setCallbackId.
	 */
	public void set_instance_id(int instance_id){
		mbGame.setCallbackId(instance_id);
	}
	
	/**
	 * Does nothing when no Parse user is logged in. Otherwise it first closes the Facebook session
	 * and clears its token, then logs out of Parse, deletes the cached identifier file and finally
	 * signals "user_logged_out". validateSession also calls this when Facebook reports an
	 * authentication error.
	 */
	public void log_out(){
		if (ParseUser.getCurrentUser() != null){
			if (ParseFacebookUtils.getSession() != null){
				Log.v(TAG,"Clearing session token");
				ParseFacebookUtils.getSession().closeAndClearTokenInformation();
			}
			
			ParseUser.logOut();
			Log.v(TAG,"User logged out");
			try {
				// The file lives in the app's private files directory. A directory with that name
				// is left alone, and the result of delete is ignored.
				File file = new File(activity.getFilesDir()
						+ "/identifier.bin");
				if (file.exists()) {
					if (!file.isDirectory()){
						file.delete();
					}
				}
			} catch (Exception file_e) {
				Log.v(TAG,"Unable to delete file : "	+ file_e.getMessage());
			} 
			
			mbGame.callDeferred("user_logged_out");
		}//end if
	}
	
	/**
	 * Logs in with username and password in the background. Success is only logged; on failure
	 * error_code ends up holding the exception message, because the line after the switch
	 * overwrites whatever the switch set.
	 */
	public void log_in(String user_name, String password){
		ParseUser.logInInBackground(user_name, password, new LogInCallback() {
			
			@Override
			public void done(ParseUser parseUser, ParseException e) {
				if (e == null) {
					// Hooray! Let them use app
					Log.v(TAG,"SUCCESS");
				} else {
					switch (e.getCode()) {
					case ParseException.CONNECTION_FAILED:
						Log.v(TAG,"LOST CONNECTION TO SERVER");
						error_code = "CONNECTION_FAILED";
						break;
					case ParseException.USERNAME_MISSING:
						Log.v(TAG,"MISSING USERNAME");
						error_code = "USERNAME_MISSING";
						break;
					case ParseException.PASSWORD_MISSING:
						Log.v(TAG,"PASSWORD USERNAME");
						error_code = "PASSWORD_MISSING";
						break;
					}
					Log.v(TAG,e.getMessage());
					error_code = e.getMessage();
				}
			}//end done(...)
		}); //end logInInBackground()
	}
	
	/**
	 * Returns true only when there is an active network and it reports connected; a null active
	 * network counts as offline. Used to gate Facebook login, leaderboards and config fetches.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * When offline, only "no_connection" is signalled and no login is tried. Otherwise it logs in
	 * through Facebook with three read permissions. A brand-new Parse user gets a first sync and
	 * has its profile and friend list stored. A returning user has its unique ID refreshed and its
	 * data synced through parse_data_helper. Both paths then signal "user_logged_in", tie the
	 * installation to the user and clear the guest flag.
	 */
	public void facebook_login(final String class_name, final Dictionary game_objects, final boolean startUpdate){
		
		if(!isNetworkAvailable()){
			mbGame.callDeferred("no_connection");
		}else{
			// Built as an anonymous ArrayList subclass whose initializer block adds the three
			// permission names.
			ArrayList<String> permissions = new ArrayList<String>(){
				{
					add("public_profile");
					add("email");
					add("user_friends");
				}
			};
			ParseFacebookUtils.logIn(permissions, activity, new LogInCallback() {
				@Override
				public void done(ParseUser parseUser, ParseException e) {
					// The exception is not inspected, so any login that yields no user, including
					// one that failed, is reported to the game as a cancel.
					if (parseUser == null) {
						Log.d(TAG, "Uh oh. The user cancelled the Facebook login.");
						mbGame.callDeferred("user_canceled_login");
					} else { 
						// For a new user the sync runs in parallel with the two Graph requests,
						// and none of them waits for the others.
						if (parseUser.isNew()) {
							syncPlayerData(class_name, game_objects);
							fbHelper.saveUserData();
							fbHelper.saveFacebookFriends();
						}else {
							mbGame.updateUniqueID();
							parse_data_helper(class_name, game_objects, startUpdate);
						}
						mbGame.callDeferred("user_logged_in");
						// Stores a pointer to the logged-in user on this device's installation
						// record.
						ParseInstallation.getCurrentInstallation().put("userId", ParseUser.getCurrentUser());
						ParseInstallation.getCurrentInstallation().saveInBackground();
						isGuestUser = false;
					}//end else
				}//end done	
			});//end facebook login
		}//end else
	}//end facebook_login()

	/**
	 * Only acts when a user is logged in and not yet linked to Facebook. The callback checks the
	 * link state again instead of reading the exception, so a failed link is not logged.
	 */
	public void facebook_link(){
		if (ParseUser.getCurrentUser() != null && !ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
			ParseFacebookUtils.link(ParseUser.getCurrentUser(), activity, new SaveCallback() {
				@Override
				public void done(ParseException ex) {
					if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
						Log.d(TAG, "Woohoo, user logged in with Facebook!");
					}
				}
			});
		}//end if
	}//end facebook_link()
	
	public void set_guest_user(boolean isGuest){
		isGuestUser = isGuest;
	}
		
	/**
	 * The Twitter login is started on the UI thread. An exception is only logged, and a null user
	 * is reported as a cancel.
	 */
	public void twitter_login(final String class_name, final Dictionary game_objects, final boolean startUpdate){
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				ParseTwitterUtils.logIn(activity, new LogInCallback() {
					@Override
					public void done(ParseUser parseUser, ParseException ex) {
						if (ex != null) {
							Log.v(TAG," Caught exception : " + ex.getMessage());
						}else if (parseUser == null) {
							Log.v(TAG, "Uh oh. The user cancelled the Twitter login. ");
							mbGame.callDeferred("user_canceled_login");
						} else{
							// A new user gets a first sync and then takes the Twitter screen name
							// as username when that name is non-empty. A returning user goes
							// through parse_data_helper. Both paths clear the guest flag.
							if (parseUser.isNew()) { 
								isGuestUser = false;
								syncPlayerData(class_name, game_objects);
								
								// get the twitter api instance
								Twitter twitter = ParseTwitterUtils.getTwitter();
								//only use the twitter screen name when it is not empty
								if(twitter.getScreenName().length() > 0){
									ParseUser.getCurrentUser().setUsername(twitter.getScreenName());
									// save the values on Parse
									ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
										@Override
										public void done(ParseException e) {
											if (e != null) {
												Log.v(TAG,"Twitter update user failed : " + e.getMessage());
											}
										}
									});//Save in background
								}
							} else {
								isGuestUser = false;
								parse_data_helper(class_name, game_objects, startUpdate);
							}
							
							
						}//end else	
					}//end done
				});//end twitter log in
			}//end run
		});//end runOnUiThread
	}//end twitter_login()
	
	
	/**
	 * Links the logged-in user to Twitter only if no link exists yet; the result is only logged.
	 */
	public void twitter_link(){
		if (ParseUser.getCurrentUser() != null && !ParseTwitterUtils.isLinked(ParseUser.getCurrentUser())) {
			ParseTwitterUtils.link(ParseUser.getCurrentUser(), activity, new SaveCallback() {
				@Override
				public void done(ParseException ex) {
					if (ex != null) {
						Log.v(TAG, " Caught exception : " + ex.getMessage());
					}else{
						Log.v(TAG, "Parse user is now linked with Twitter");	
					}
				}
			});
		}//end if
	}//end twitter_link()
	
	/**
	 * Builds a new server object of class_name that anyone can read but only the current user can
	 * write. It needs a logged-in user, because it reads that user's username. Values are put in
	 * this order: objKeys, then "username", then every game key. A later put on the same key
	 * replaces an earlier one, so a game key named "username" wins.
	 */
	private void create_entry(final String class_name, final Dictionary objects, Map<String, Object> objKeys){
		final ParseObject p_object = new ParseObject(class_name);
		ParseACL objACL =  new ParseACL();
		objACL.setPublicReadAccess(true);
		objACL.setWriteAccess(ParseUser.getCurrentUser(), true);
		p_object.setACL(objACL);
		
		//Add any additional keys like userID, facebookID ...
		for (String key : objKeys.keySet()){
			p_object.put(key, objKeys.get(key));
		}
		
		//Always add the username to conform leadeboard objects
		p_object.put("username", ParseUser.getCurrentUser().getUsername());
		
		String[] keys = objects.get_keys();
		for(String key : keys){
			p_object.put(key, objects.get(key));
		}
		
		// A successful save signals "finish_sync" for every class except "Leaderboard". If the
		// connection fails, the object is pinned locally under "cached_data" so the data is not
		// lost.
		p_object.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null){
					if(!class_name.equals("Leaderboard")){
						mbGame.callDeferred("finish_sync");
					}
				} else {
					switch (e.getCode()) {
					case ParseException.CONNECTION_FAILED:
						Log.v(TAG,"CONNECTION TO SERVER LOST. SAVING TO LOCAL STORE /n");
						p_object.pinInBackground("cached_data");
						error_code = "CONNECTION_FAILED";
						break;
					case ParseException.INVALID_KEY_NAME:
						Log.v(TAG,"INVALID KEY NAME /n");
						error_code = "INVALID_KEY_NAME";
						break;
					case ParseException.INVALID_CLASS_NAME:
						Log.v(TAG,"INVALID CLASS NAME");
						error_code = "INVALID_CLASS_NAME";
						break;
					}
					Log.v(TAG, e.getMessage());
				}//End else 
					
			}//end done(...)
		});//end saveInBackground
	}//end create_entry()
	/**
	 * Looks up this class's rows by the current user's FacebookId. When there are none, it creates
	 * one from game_objects. Otherwise each key is compared on every matching row and only a
	 * larger incoming value replaces the stored one. Example: stored 120 and incoming 150 is
	 * written; incoming 100 leaves 120. Values must be integers, because of the cast.
	 */
	public void save_highscore(final String class_name, final Dictionary game_objects){
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(class_name);
		query.whereEqualTo("FacebookId", ParseUser.getCurrentUser().get("FacebookId"));
		query.findInBackground(new FindCallback<ParseObject>(){

			@Override
			public void done(List<ParseObject> parseObjects, ParseException e) {
				if (e == null) {
					if (parseObjects.size() == 0) {
						Log.v(TAG,"Did not retrieve any object from server");
						
						Map<String, Object> objKeys = new HashMap<String, Object>(){{
							put("FacebookId", ParseUser.getCurrentUser().get("FacebookId"));
						}};
						
						create_entry(class_name, game_objects, objKeys);
					} else {
						final String[] keys = game_objects.get_keys();
						for(final ParseObject p_object : parseObjects ){
							//cycle between the objects to verify if there is a higher score
							for(String key : keys){
								// getInt returns 0 for a missing key, so any positive incoming
								// value fills an empty field.
								if( (int)game_objects.get(key) > p_object.getInt(key)){
									p_object.put(key, game_objects.get(key));
									// One save is issued for each improved key, so a row with two
									// improved keys is saved twice. The success branch signals
									// nothing.
									p_object.saveInBackground(new SaveCallback() {
										@Override
										public void done(ParseException e) {
											if (e == null){
											} else {
												switch (e.getCode()) {
												case ParseException.CONNECTION_FAILED:
													Log.v(TAG,"CONNECTION TO SERVER LOST. SAVING TO LOCAL STORE /n");
													p_object.pinInBackground("cached_data");
													error_code = "CONNECTION_FAILED";
													break;
												case ParseException.INVALID_KEY_NAME:
													Log.v(TAG,"INVALID KEY NAME /n");
													error_code = "INVALID_KEY_NAME";
													break;
												case ParseException.INVALID_CLASS_NAME:
													Log.v(TAG,"INVALID CLASS NAME");
													error_code = "INVALID_CLASS_NAME";
													break;
												}
												Log.v(TAG, e.getMessage());
											}//End else 
										}//end done(...)
									});//end saveInBackground
								}//end if
							}//end for	
						}//end for ParseObject
					}
				} else {
					Log.v(TAG,"(parse cloud) error occurred : " + e.getLocalizedMessage());
				}
			}
		});
	}
	/**
	 * Runs the given query and sends the rows to the game as "set_player_data" with the flag
	 * false. If the connection fails, it falls back to sync_with_localdatastore without an update,
	 * which sends pinned data or pins game_objects. Other errors are only logged.
	 */
	private void retrieve_entry(final String class_name, final Dictionary game_objects, 
		final String[] keys, ParseQuery<ParseObject> query ){
		
		query.findInBackground(new FindCallback<ParseObject>(){
			@Override
			public void done(List<ParseObject> parseObjects, ParseException e) {
				if (e == null){
					 
					mbGame.callDeferred("set_player_data",mbGame.convertToDic(parseObjects, keys), false);
				} else {
					switch (e.getCode()) {
					case ParseException.CONNECTION_FAILED:
						sync_with_localdatastore(class_name, game_objects, false);
					}
					Log.v(TAG, "An error occurred : " + e.getMessage());
				}
			}
		});
			
	}//end retrieve_entry
		
	/**
	 * Pushes game values to the server. "facebook_friends" rows are found by the user's FacebookId
	 * and all other classes by the userID pointer. Every key of game_objects ends up put on each
	 * matching row, and each row is saved on its own. Each successful save signals "finish_sync",
	 * so two rows give two signals.
	 */
	private void update_entry(final String class_name, final Dictionary game_objects){
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(class_name);
		final String[] keys = game_objects.get_keys();
		
		if(class_name.equals("facebook_friends")){
			query.whereEqualTo("FacebookId", ParseUser.getCurrentUser().get("FacebookId"));
		}else{
			query.whereEqualTo("userID", ParseUser.getCurrentUser());
		}
		query.findInBackground(new FindCallback<ParseObject>()
		{
			@Override
			public void done(List<ParseObject> parseObjects, ParseException e) {
				if (e == null) {
					// Only an empty result for "facebook_friends" creates a new row. An empty
					// result for any other class skips the loop, so nothing is saved and nothing
					// is signalled.
					if(!class_name.equals("facebook_friends") || parseObjects.size() != 0){
						
						for(final ParseObject p_object : parseObjects ){
							//cycle between the keys values and update them on Parse
							for(String key : keys){
								if(p_object.containsKey(key)){
									if(!p_object.equals(game_objects.get(key))){ 
										p_object.put(key, game_objects.get(key));
									}
								}else{
									p_object.put(key, game_objects.get(key));
								}
							}
							
							p_object.saveInBackground(new SaveCallback() {
								@Override
								public void done(ParseException e) {
									if (e == null){
										mbGame.callDeferred("finish_sync");
									} else {
										switch (e.getCode()) {
										case ParseException.CONNECTION_FAILED:
											Log.v(TAG,"CONNECTION TO SERVER LOST. SAVING TO LOCAL STORE /n");
											p_object.pinInBackground("cached_data");
											error_code = "CONNECTION_FAILED";
											break;
										case ParseException.INVALID_KEY_NAME:
											Log.v(TAG,"INVALID KEY NAME /n");
											error_code = "INVALID_KEY_NAME";
											break;
										case ParseException.INVALID_CLASS_NAME:
											Log.v(TAG,"INVALID CLASS NAME");
											error_code = "INVALID_CLASS_NAME";
											break;
										}
										Log.v(TAG, e.getMessage());
									}//End else 
								}//end done(...)
							});//end saveInBackground
						}//end for
					}else{
						Map<String, Object> objKeys = new HashMap<String, Object>(){{
							put("FacebookId", ParseUser.getCurrentUser().get("FacebookId"));
						}};
						create_entry("facebook_friends", game_objects, objKeys);
					}
				} else {
					switch (e.getCode()) {
					case ParseException.CONNECTION_FAILED:
						// When the query cannot reach the server, the values are pinned locally
						// with a timestamp so a later sync can upload them.
						save_in_localdatastore(class_name, game_objects);
					}
					Log.v(TAG, "An error occurred : " + e.getMessage());
				}
			}
		});
	}//end update_entry
	/**
	 * Builds an object that is never saved to the server, only pinned under "cached_data". The
	 * "created_at" timestamp is what tryLocalThenNetwork compares with the server's updatedAt to
	 * decide whether local data is newer. "finish_sync" is signalled right after the pin starts,
	 * without waiting for it to complete.
	 */
	private void save_in_localdatastore(String class_name, Dictionary game_objects){
		ParseObject local_object = new ParseObject(class_name);
		String[] keys = game_objects.get_keys();
		
		for(String key : keys){
			local_object.put(key, game_objects.get(key));
		}
		
		Date date_now = Calendar.getInstance().getTime();
		local_object.put("created_at", date_now);
		local_object.pinInBackground("cached_data");
		Log.v(TAG,"Saved object in local datastore");
		mbGame.callDeferred("finish_sync");
	}
	/**
	 * Reads the pinned objects of class_name from the local datastore. With startUpdate, the found
	 * objects are unpinned and a fresh snapshot of game_objects is pinned, so the newest values
	 * replace the old cache. Without it, the game gets the pinned data, or the values are pinned
	 * when the cache is empty. A failing local query is ignored silently.
	 */
	public void sync_with_localdatastore(final String class_name, final Dictionary game_objects, final boolean startUpdate){
		final String[] keys = game_objects.get_keys();
		ParseQuery<ParseObject> local_query = new ParseQuery<ParseObject>(class_name);
		local_query.orderByDescending("cached_data");
		local_query.fromLocalDatastore();
		local_query.findInBackground(new FindCallback<ParseObject>(){
			@Override
			public void done(List<ParseObject> parseObjects, ParseException e) {
				if(e == null){
					if(startUpdate){
						ParseObject.unpinAllInBackground("cached_data", parseObjects, new DeleteCallback() {
							
							@Override
							public void done(ParseException e) {
								if(e != null){
									Log.v(TAG,"failed to unpin object");
								}
							}
						});
						//create a new entry in local datastore
						save_in_localdatastore(class_name, game_objects);
						
					}else{
						if(parseObjects.size() == 0){
							Log.v(TAG, "Did not found any object pinned in background. Creating... ");
							save_in_localdatastore(class_name, game_objects);
						}else{
							mbGame.callDeferred("set_player_data",mbGame.convertToDic(parseObjects, keys), false);
						}
					}
				}	
			}//end done FindCallback local datastore
		});//end find objects in background local datastore
	}//end sync_with_localdatastore
	
	/**
	 * Unpins every locally pinned object of class_name. "finish_sync" is signalled only when the
	 * unpin succeeds; a failing lookup signals nothing.
	 */
	public void clear_cache(String class_name){
		//clear local ParseObjects
		ParseQuery<ParseObject> local_query = new ParseQuery<ParseObject>(class_name);
		local_query.orderByDescending("cached_data");
		local_query.fromLocalDatastore();
		local_query.findInBackground(new FindCallback<ParseObject>(){
			@Override
			public void done(List<ParseObject> parseObjects, ParseException e) {
				if(e == null){
					//unpin the objects so that a new one a saved later 
					ParseObject.unpinAllInBackground("cached_data", parseObjects, new DeleteCallback() {

						@Override
						public void done(ParseException e) {
							if(e != null){
								Log.v(TAG,"failed to unpin object");
							}else{
								mbGame.callDeferred("finish_sync");
							}
						}
					});

				}
			}
		});	
	}
	/**
	 * First step of a pull-style sync: reads the pinned objects, then hands them to
	 * tryLocalThenNetwork. A local error becomes an empty list, so the server path still runs.
	 */
	private void syncPlayerData(final String class_name, final Dictionary game_objects){
		ParseQuery<ParseObject> l_query = new ParseQuery<ParseObject>(class_name);
		l_query.orderByDescending("cached_data");
		l_query.fromLocalDatastore();
		l_query.findInBackground(new FindCallback<ParseObject>(){
			@Override
			public void done(List<ParseObject> parseObjects, ParseException e) {
				if(e != null){
					Log.v(TAG, "(local data store) error occurred : " + e.getMessage());
					parseObjects = new ArrayList<ParseObject>();
				}
				tryLocalThenNetwork(class_name, parseObjects, game_objects);
			}
		});
	}
	
	
	/*
	 * Certain ParseObjects will be pinned in the local datastore for faster response.
	 * After that the try to retrieve the saved ParseObject on Parse. If both are valid
	 * the first one to be synced will be the seconde one (local data store) , and then 
	 * retrieve from server.
	 */
	private void tryLocalThenNetwork(final String class_name, final List<ParseObject> local_objects, 
								final Dictionary game_objects){
		
		// The query is final so the save callback below can hand this same query to retrieve_entry
		// and re-read the server after an upload.
		final ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(class_name);
		final String[] keys = game_objects.get_keys();
		query.whereEqualTo("userID", ParseUser.getCurrentUser());
		query.findInBackground(new FindCallback<ParseObject>()
		{
    		@Override
    		public void done(List<ParseObject> parseObjects, ParseException e)
    		{
    			if (e != null) { 
					Log.v(TAG,"(parse cloud) error occurred : " + e.getLocalizedMessage());
					// A server error asks the game for a login dialog with the flag false and
					// stops the sync.
					mbGame.callDeferred("login_dialog", false);
	            } else { 
	            	// There are no server rows yet. With no pinned data either, a first row is
	            	// created from the game values. Otherwise the pinned data is converted,
	            	// uploaded as the new row and sent to the game at the same time.
	            	if(parseObjects.size() == 0){
						Log.v(TAG,"Did not retrieve any object from server");
						if(local_objects.size() == 0 ){
							Log.v(TAG,"Did not found any object pinned in background. Creating for the first time");
							Map<String, Object> objKeys = new HashMap<String, Object>(){{
								put("userID", ParseUser.getCurrentUser());
							}};
							create_entry(class_name, game_objects, objKeys);
						}else{
							Log.v(TAG,"Uploading from localdatastore");
							Dictionary parse_dictionary = mbGame.convertToDic(local_objects, keys);
							Map<String, Object> objKeys = new HashMap<String, Object>(){{
								put("userID", ParseUser.getCurrentUser());
							}};
							create_entry(class_name, parse_dictionary, objKeys);
							mbGame.callDeferred("set_player_data",parse_dictionary, false);
						}
	            	}else {
       		
           				// Nested search: the first pinned object whose created_at is later than
           				// any server row's updatedAt wins. Example: local created at 10:05 and
           				// server updated at 10:00 means local wins. Pinned objects without
           				// created_at are skipped.
           				for(ParseObject local_object : local_objects){
           					for(ParseObject parse_object : parseObjects ){
           						//retrieve the creation date
           						Date local_object_date = (Date)local_object.get("created_at");
           		
           						//the first pinned object newer than a server object wins
           						if(local_object_date != null && local_object_date.after(parse_object.getUpdatedAt())){
           							// mbGame.tryLocal gets the server row, the local object and
           							// the keys. When it returns an object, that object is saved
           							// and the server is then re-read. When it returns null, the
           							// server rows go to the game with the flag true.
           							ParseObject updatedObject = mbGame.tryLocal(parse_object, local_object, keys);
           							if(updatedObject != null){
           								updatedObject.saveInBackground(new SaveCallback() {
           									@Override
           									public void done(ParseException e) {
           										if(e != null){
           											Log.v(TAG, "(local store update) error occurred : " + e.getMessage());
           										}else{
           											Log.v(TAG, "Updated from localdatastore. Retrieving ...");
           											retrieve_entry(class_name, game_objects, keys, query);
           										}
           									}
           								});
           								//unpin the objects so that a new one a saved later 
           								local_object.unpinInBackground("cached_data");
           							}else{
           								mbGame.callDeferred("set_player_data",mbGame.convertToDic(parseObjects, keys), true);  
           							}
           							// Ends the callback, so the unpin-all and the server data
           							// delivery below run only when no pinned object was newer.
           							return;
           						}
           					}//end for ParseObject parse_object
           				}//end for ParseObject local_object
           				
           				// The server data is newer than everything pinned, so the whole local
           				// cache is dropped and the server rows go to the game with the flag false.
           				Log.v(TAG,"There is no valid pinned data. Retrieving from server...");
           				//unpin the objects so that a new one a saved later
           				ParseObject.unpinAllInBackground("cached_data", local_objects);
           				mbGame.callDeferred("set_player_data",mbGame.convertToDic(parseObjects, keys), false);
           			}//else
	            }
    		}//end done FindCallback<ParseObject>
    	});//end background object
	}//end tryLocalThenNetwork()
	
	/**
	 * Offline devices only get "leaderboard_offline"; the leaderboard itself is built by mbGame.
	 */
	public void get_global_leaderboard(String country){
		if(!isNetworkAvailable()){
			mbGame.callDeferred("leaderboard_offline");
		}else{
			mbGame.getGlobalLeaderboard(country);
		}
	} //end get_global_leaderboard()
	
	public void get_friends_leaderboard(String country){
		if(!isNetworkAvailable()){
			mbGame.callDeferred("leaderboard_offline");
		}else{
			// The friends leaderboard also gets fbHelper, so mbGame can use the Facebook helper.
			mbGame.getFriendsLeaderboard(country, fbHelper);
		}
	}
	
	/**
	 * Unlike the leaderboards, the ranking calls do no network check before reaching mbGame.
	 */
	public void get_global_ranking(String country){
		mbGame.getGlobalRanking(country);
	}

	public void get_friends_ranking(String country){
		mbGame.getFriendsRanking(country);
	}
	
	/**
	 * The checks run in a fixed order. A guest only pins locally. With no logged-in user, a login
	 * dialog is requested with the flag false. Otherwise a non-update sync first requests the
	 * dialog with the flag true. If a Facebook session exists it is validated before syncing;
	 * otherwise the sync starts at once.
	 */
	public void begin_sync(String class_name, Dictionary game_objects, boolean startUpdate){
		if(isGuestUser){
			save_in_localdatastore(class_name, game_objects);
		}else if (ParseUser.getCurrentUser() == null){
			mbGame.callDeferred("login_dialog", false);
		}else{
			if(!startUpdate){
				mbGame.callDeferred("login_dialog", true);
			}
			if(ParseFacebookUtils.getSession() != null){
				Log.v(TAG,"VALIDATING SESSION");
				fbHelper.validateSession(class_name, game_objects, startUpdate);
			}else{
				parse_data_helper(class_name, game_objects, startUpdate);
			}
		}
	}//end begin_sync()

	/**
	 * Subscribes this installation to a push channel; the result is only logged.
	 */
	public void channel_subscribe(String channel){
		ParsePush.subscribeInBackground(channel, new SaveCallback() {
			  @Override
			  public void done(ParseException e) {
			    if (e == null) {
			      Log.d(TAG, "successfully subscribed to the broadcast channel.");
			    } else {
			      Log.e(TAG, "failed to subscribe for push", e);
			    }
			  }
			});
	}
	
	/**
	 * Removes this installation from a push channel; the result is only logged.
	 */
	public void channel_unsubscribe(String channel){
		ParsePush.unsubscribeInBackground(channel, new SaveCallback() {
			  @Override
			  public void done(ParseException e) {
			    if (e == null) {
			      Log.d(TAG, "successfully unsubscribed to the broadcast channel.");
			    } else {
			      Log.e(TAG, "failed to unsubscribe for push", e);
			    }
			  }
			});
	}
	
	/**
	 * startUpdate picks the direction of the sync. True writes the game's values to the server;
	 * false reads local and server data and merges them.
	 */
	private void parse_data_helper(String class_name, Dictionary game_objects, boolean startUpdate){
		if (startUpdate){
			update_entry(class_name, game_objects);
		}else{
			syncPlayerData(class_name, game_objects);
		}
	}
	
	
	/* When a new gift is received 
	 * onMainNewIntent saves the intent into the activity
	 * and calls get_notification 
	 */
	@Override
	protected void onMainNewIntent(Intent intent) {
		// The new intent replaces the activity's current one, so get_notification reads the extras
		// that just arrived rather than those the activity was started with.
		Log.v(TAG, "Updated intent");
		activity.setIntent(intent);
		mbGame.setActivity(activity);
		get_notification();
	}

	/**
	 * Expects a string array extra "info" with the alert text at index 0 and the gift type at
	 * index 1, plus an int extra "amount" that defaults to 0. A type of "empty" means no gift.
	 * After "add_gift" is signalled, both extras are removed so a later call does not deliver the
	 * same gift twice.
	 */
	public void get_notification(){
		if (activity.getIntent().getExtras() != null) {
			if(activity.getIntent().hasExtra("info") && !activity.getIntent().getStringArrayExtra("info")[1].equals("empty")){
				Dictionary gift = new Dictionary();
				gift.put("type", activity.getIntent().getStringArrayExtra("info")[1]);
				gift.put("amount", activity.getIntent().getIntExtra("amount",0));
				gift.put("alert", activity.getIntent().getStringArrayExtra("info")[0]);
				Log.v(TAG, "Dictionary extra : " + gift);
				mbGame.callDeferred("add_gift", gift);
				activity.getIntent().removeExtra("info");
				activity.getIntent().removeExtra("amount");
			}else{
				Log.v(TAG, "Intent extra type is null or empty");
			}
		}else{
			Log.v(TAG, "The activity has no extras !!!");
		}
	}

	public void get_game_configuration(){
		if (!isNetworkAvailable()){
			Log.v(TAG,"No connection available do not update !!!");
		}else{
			// The whole config is sent to the game as its toString text. When config is null, only
			// the exception is logged.
			ParseConfig.getInBackground(new ConfigCallback(){
				@Override
				public void done(ParseConfig config, ParseException e) {
					if(config != null){
						mbGame.callDeferred("set_game_configuration", config.toString());
					}else{
						Log.v(TAG, "Exception found : " + e);
					}
				}
			});	
		}
	}
	/**
	 * Reports a purchase through fbHelper, with the SKU as content id and the ticket as an extra
	 * parameter.
	 */
	public void log_event(final String sku, final String ticket){
    	fbHelper.log_event(activity, sku, ticket);
	}
	public void get_user_highscore(String country){
		mbGame.getUserHighscore(country);
	}
	
	@Override
	protected void onMainResume() {
		super.onMainResume();
	}
    /**
     * Factory that creates one singleton bound to the given activity.
     */
    static public Godot.SingletonBase initialize(Activity p_activity) {
        return new GodotParse(p_activity);
    }
    
    @Override
    protected void onMainActivityResult(int requestCode, int resultCode, Intent data) {
      super.onMainActivityResult(requestCode, resultCode, data);
      // Only results carrying request code 32665 and non-null data are passed on to finish the
      // Facebook authentication.
      if (data != null && requestCode == 32665) {
         ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
      }
    }	
    
    /**
     * The field initializer runs before the constructor body even though it is declared last, so
     * fbHelper is ready for any call that comes after construction. Its methods reach back into
     * this class through mbGame, get_Age, update_entry, parse_data_helper and log_out.
     */
    private FacebookHelper fbHelper = new FacebookHelper(){
    	
         @Override
    	 public void log_event(Activity activity, String sku, String ticket){
    		 // Logs the standard purchased event with the SKU as content id and a custom "Ticket"
    		 // parameter.
    		 AppEventsLogger logger = AppEventsLogger.newLogger(activity);
       		 Bundle parameters = new Bundle();  
       		 parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, sku);  
       		 parameters.putString("Ticket", ticket);
             logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, parameters);
    	 }
         @Override
         public void saveUserData(){    		 	
    		 // Fetches the Facebook profile of the open session. When a Parse user exists and the
    		 // Facebook name is non-empty, the user takes that name as username, takes the email
    		 // when Facebook provides one, and stores the FacebookId. The profile fields are sent
    		 // to the game as "fill_login_data" before the user is saved.
    		 Request.newMeRequest(ParseFacebookUtils.getSession(), new Request.GraphUserCallback() {
    			@Override
    			public void onCompleted(GraphUser fbUser, Response response) {
    				if (fbUser != null && ParseUser.getCurrentUser() != null && fbUser.getName().length() > 0) {
    					ParseUser.getCurrentUser().setUsername(fbUser.getName());							    
    				
    					if (fbUser.getProperty("email") != null) {
    						ParseUser.getCurrentUser().setEmail(fbUser.getProperty("email").toString());
    					}
    					// save_highscore, update_entry and saveFacebookFriends all look users and
    					// rows up by this field.
    					ParseUser.getCurrentUser().put("FacebookId", fbUser.getId());

    					//send user data to mbGame in order to display it on the dashboard
    					final Dictionary login_data = new Dictionary();
    					login_data.put("FacebookId", fbUser.getId());
    					login_data.put("FacebookUsername", fbUser.getUsername());
    					login_data.put("FacebookFirstName", fbUser.getFirstName());
    					login_data.put("FacebookLastName", fbUser.getLastName());
    					login_data.put("FacebookEmail", fbUser.getProperty("email"));
    					
    					mbGame.callDeferred("fill_login_data",login_data);
    					
    					ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
    						@Override
    						public void done(ParseException e) {
    							if(e != null){
    								Log.v("facebook_login_user_update_failed",e.toString());
    							}//end if
    						}//end done
    					});//end saveInBackground()                  	    		
    				}//end if
    			}//end onCompleted
    		}).executeAsync();//end Facebook request me			
         }  
         
         @Override
         public void update_fbUser_Age(){
        	 // Stores the user's age from the Facebook birthday only when get_Age returns a
        	 // non-zero value. The user is saved either way.
        	 Request.newMeRequest(ParseFacebookUtils.getSession(), new Request.GraphUserCallback() {
 				@Override
 				public void onCompleted(GraphUser fbUser, Response response) {
 					if(fbUser != null && ParseUser.getCurrentUser() != null) {
 						int user_age = get_Age(fbUser.getBirthday()); 
 						if(user_age != 0) {
 							ParseUser.getCurrentUser().put("fbUser_Age", user_age);
 						}
 						ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
 							@Override
 							public void done(ParseException e) {
 								if(e != null){
 									Log.v("facebook_login_user_update_failed",e.toString());
 								}
 							}
 						});//end saveInBackGround
 					}//end if
 				}//end onCompleted
 			}).executeAsync();// end new Request.GraphUserCallback()	 
         }//end update_fbUser_Age
         
         @Override
         public void saveFacebookFriends(){
        	 // Collects the Facebook ids of the user's friends, then keeps only those that belong
        	 // to a Parse user with a matching FacebookId. It appends the current user's own id,
        	 // sends the list to the game and stores it in the "facebook_friends" class. If the
        	 // Graph request reports an error, nothing happens.
        	 Request.newMyFriendsRequest(ParseFacebookUtils.getSession(), new Request.GraphUserListCallback() {
        		 //callback after Request Completes
        		 @Override
        		 public void onCompleted(List<GraphUser> users, Response response) {
        			 // If user's friends' request was successful
        			 if (response.getError() == null) {
        				 
        	             List<String> usersId = new ArrayList<String>();   
        	                // Iterate through the list of friends
        	                for (GraphUser user : users) 
        	                {              
        	                    Log.v(TAG, "User id : "+user.getId());
        	                    usersId.add(user.getId());
        	                }
        	     
        	            ParseQuery<ParseUser> query = ParseUser.getQuery();
        	            query.whereContainedIn("FacebookId", usersId);
        	            query.findInBackground(new FindCallback<ParseUser>(){

						@Override
						public void done(List<ParseUser> friends, ParseException e) {
							if(e == null){
	        					//create a dictionary to hold Facebook friends
		        				Dictionary friends_list = new Dictionary();
		        				
		        				List<String> facebook_friends = new ArrayList<String>();
		        				for(ParseUser user : friends){
		        					facebook_friends.add((String)user.get("FacebookId"));
		        				}
		        				//add the current user to this object so that the picture is
		        				//displayed on the leaderboard
		        				facebook_friends.add((String) ParseUser.getCurrentUser().get("FacebookId"));
			        			friends_list.put("FacebookFriends", facebook_friends);
			        			// The plain list goes to the game here, while the wrapping
			        			// dictionary is what gets stored on the server.
			        			mbGame.callDeferred("fill_login_data", facebook_friends);
			        			// For this class, update_entry matches the row by FacebookId and
			        			// creates one if none exists.
			        			update_entry("facebook_friends", friends_list);
	        				}
						}
        	            });
					}//end if
        		 }//end onCompleted        		 
        	 }).executeAsync();//End Facebook Graph request
         }
         
         // Called from begin_sync when a Facebook session exists. A returned profile proves the
         // session still works, so the game gets "user_logged_in" and the sync continues. An
         // authentication error logs the user out. Any other error is only logged, and in both
         // error cases no sync runs.
         @Override
 		public void validateSession(final String class_name, final Dictionary game_objects, final boolean startUpdate){
         	/* make a facebook graph request with the user id in order to check
         	 * if the access token is still valid, if == null invalidate the session.
         	 */
    		activity.runOnUiThread(new Runnable(){
    			@Override
    			public void run(){
    				Request.newMeRequest(ParseFacebookUtils.getSession(), new Request.GraphUserCallback() {
    					@Override
    					public void onCompleted(GraphUser user, Response response) {
    						if (user != null) {
    							// A user object has been returned. your session is still valid
    							Log.v(TAG,"The facebook session is valid.");
    							mbGame.callDeferred("user_logged_in");
    							parse_data_helper(class_name, game_objects, startUpdate);
    						}else if (response.getError() != null) {
    							// Only these two error categories end the session; other error
    							// categories keep the user logged in.
    							if ((response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_RETRY) || 
    								(response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION)) {
    								
    								Log.v(TAG,"The facebook session was invalidated.");
    								log_out();
    							}else {
    								Log.v(TAG,"Some other error: " + response.getError().getErrorMessage());
    							}
    						}
    						
    					}
    				}).executeAsync();
    			}
    		});
         }
         
    };

}
