/*
 * Bridges a Godot game to the Parse backend: public methods start background queries or cloud
 * functions for the current user, and their callbacks send results back to GDScript by function
 * name through callDeferred. setCallbackId must be called first, because callDeferred drops every
 * call while the id is still -1; updateUniqueID also needs setActivity for its files directory.
 * Leaderboard requests end in callCloudFunctionForLeaderboard and setLeaderboard, while ranking
 * requests first read the user's stored highscore and then go through callCloudFuncForRanking.
 * tryLocal and convertToDic are synchronous helpers that merge or reshape rows that have already
 * been fetched.
 */
package com.android.godot;

import android.app.Activity;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MrBeanGame implements ParseGame, Serializable {

	//Used for callusing GdScript functions
	private int callbackId = -1;
	private Activity activity;
	private String TAG = "mrbean_game";
	
	public void setCallbackId( int id ) {
		callbackId = id;
	}
	public void setActivity( Activity activity ) {
		this.activity = activity;
	}
	
	/*
	 *   If the device identifier file exists, send the
	 *   unique id stored on the server over to gdscript
	 *   for updating it.
	 */
	
	public void updateUniqueID() {

		// Does nothing without a logged-in user. The file check runs inside the query callback, so
		// any result reaches GDScript only after the query completes.
		if( ParseUser.getCurrentUser() != null ) {
	         ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("character_info");
	         query.whereEqualTo("userID", ParseUser.getCurrentUser());
	         query.findInBackground(new FindCallback<ParseObject>() {
	    			@Override
	    			public void done(List<ParseObject> parseObjects, ParseException e) {
	    				if( e != null ) 
	    					Log.v( TAG, "(parse cloud) error occurred : "  + e.getLocalizedMessage() );
	    				else {
	        				try {
	            				//Check if identifier file exists
	            				File file = new File(activity.getFilesDir() + "/identifier.bin");
	        					// The stored id is pushed only when the device already holds its
	        					// identifier file; otherwise nothing is sent.
	        					if( file.exists() && !file.isDirectory()) {
	        						// If several rows match, the last row's unique_ID wins; with
	        						// no rows, this starting value is sent unchanged.
	        						String unique_id = "";
	        						
	        						//Send info over to game for updating the information
	        						for( ParseObject object : parseObjects ) 
	        							unique_id = (String)object.get("unique_ID");
	        						
	        						callDeferred( "update_ID", new Object[] { unique_id } );
	        					}
	        				} catch( Exception file_e ) {
	        					Log.v( TAG, "Unable to update unique id : " + file_e.getMessage() );
	        				}
	    				} 
	    			}
	           });
		}
	}
	
	@Override
	public void callDeferred( String function, Object... obj ) {
		// -1 marks the id as unset, so calls made before setCallbackId are logged and dropped, not
		// queued.
		if( callbackId != -1 )
			GodotLib.calldeferred( callbackId, function, obj );
		else
			Log.v( TAG, "Invalid instace id for gd script" );
	}
	
	/*
	 * Check device unique id before trying 
	 * to put local data on Cloud.
	 * Returns null if the ids do not match.
	 */
	
	public ParseObject tryLocal( ParseObject cloudObject, ParseObject localObject, String[] fields ) {
		// Both rows must carry equal unique_ID values. On a match, the cloud object is updated in
		// place and returned, and only listed keys it already has are copied, so a field that
		// exists only locally is never added. On a mismatch, null is returned and the cloud object
		// stays untouched.
		if( cloudObject.get("unique_ID").equals( localObject.get("unique_ID") ) ) {
			
			// This removes created_at from the caller's local object itself.
			localObject.remove("created_at");
			for( String key : fields ) {
				if( cloudObject.containsKey(key) ) {
					Log.v( TAG, "Updating parse object : " + key + " = " + localObject.get(key) );
					cloudObject.put( key, localObject.get(key) );
				}
			}
		} else {
			Log.v( TAG, "Invalid device identifier. Do not update from localdatastore" );
			cloudObject = null;
		}
		return cloudObject;
	}

	/*
	 *  Prepare leaderboard list while helping organize it
	 *  
	 */
	
	private void setLeaderboard( ArrayList leaderboard_list ) {
		
		//Prepare information for setting leaderboard list
		Object[] leaderboard = new Object[ leaderboard_list.size() ];		
		// Only the first two elements of each server entry are kept. An entry with fewer than two
		// throws, and the caller's catch logs it, so nothing is sent.
		for( int i = 0 ; i < leaderboard_list.size() ; ++i ) {
			ArrayList inner_list = (ArrayList)leaderboard_list.get( i );
			leaderboard[i] = new Object[]{ inner_list.get( 0 ), inner_list.get( 1 ) };
		}
		
		// The extra array makes the whole table a single argument; passed bare, varargs would
		// spread each entry into its own argument.
		callDeferred( "set_leaderboard_list", new Object[]{ leaderboard } );
	}
	
	/*
	 *  Prepare global leaderboard information
	 *  for cloud function
	 */
	
	public void getGlobalLeaderboard( String language ) {
		
		//Make a query to server to get leaderboard informatio
		Map<String, Object> leaderboard_func_params = new HashMap<String, Object>();
		leaderboard_func_params.put( "country", language );
		
		callCloudFunctionForLeaderboard( leaderboard_func_params );
	}

	/*
	 *  Call leaderboard cloud function given local variables
	 * 
	 */
	
	private void callCloudFunctionForLeaderboard( final Map<String, Object> params ) {
		// Both leaderboard paths end here. A cloud error sends nothing and is not logged; only a
		// failure while building the table is logged.
		ParseCloud.callFunctionInBackground( "leaderboard", params, new FunctionCallback<ArrayList>() {
			  @Override
			  public void done(ArrayList list_result, ParseException e ) {
				  if( e == null ) {
					  try {
						 setLeaderboard( list_result );
					  } catch( Exception ex ) {
						  Log.v( TAG, "Exception thrown : " + ex.getMessage() );
					  }
				  }
			  }
		});
	}
	
	/*
	 *  Prepare friends leaderboard information
	 *  for cloud function
	 */	
	
	public void getFriendsLeaderboard( String language, final FacebookHelper face ) {
		// The callback fills in params later, which is why it is final. Without a logged-in user,
		// the request carries only country, which makes it the same call as getGlobalLeaderboard.
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put( "country", language );
		
		if( ParseUser.getCurrentUser() == null ) {
			callCloudFunctionForLeaderboard( params );
		} else {
	        ParseQuery<ParseObject> friends_query = new ParseQuery<ParseObject>("facebook_friends");
	        friends_query.whereEqualTo("FacebookId", ParseUser.getCurrentUser().get("FacebookId") );
	        friends_query.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(List<ParseObject> friendsRows, ParseException e) {
					if( e == null ) {
						for( ParseObject friendsRow : friendsRows ) {
							params.put( "friends" , friendsRow.get("FacebookFriends") );

							Calendar calendar = Calendar.getInstance();
							// Age is counted in whole hours, truncated. A row updated 6.5 hours
							// ago gives 23400000 / 3600000 = 6, which is above 5, so a refresh is
							// requested; at 5.9 hours it gives 5 and nothing happens. The request
							// below still uses the list just read.
							if(((calendar.getTimeInMillis() - friendsRow.getUpdatedAt().getTime())/3600000) > 5) {
								face.saveFacebookFriends();
							} 
						} 
						// This is sent even when no friends row matched, in which case params
						// holds only country; a query error sends nothing.
						callCloudFunctionForLeaderboard( params );
					}
				}
	        });
		}
	}
	
	/*
	 *  Prepare global ranking information
	 *  for cloud function
	 */
	
	public void getGlobalRanking( final String mission_type ) {
		// The mission type is sent as country, and the score field read is the mission type plus
		// _highscore, so mission type m reads m_highscore. Nothing reaches GDScript when no user
		// is logged in, the query fails or no row matches; with several rows, the last score wins.
		final ParseQuery<ParseObject> ranking_query = new ParseQuery<ParseObject>("Leaderboard");
		final Map<String, Object> ranking_params = new HashMap<String, Object>();
		ranking_params.put("country", mission_type);
		
		if( ParseUser.getCurrentUser() == null)
			Log.v( TAG, "Not logged in, ranking is null" );
		else {
			ranking_query.whereEqualTo( "FacebookId", ParseUser.getCurrentUser().get("FacebookId") );
			ranking_query.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> score_list, ParseException e) {
					
					  if (e != null) {
						  Log.v( TAG, "(parse cloud) error occurred : " + e.getLocalizedMessage() );
			           } else {
			        	   
			        	   if( score_list.size() == 0 )
			        		   Log.v( TAG, "Did not retrieve any object from server" );
			        	   else {
			        		   		//Get score from server for setting in ranking_params
				        	   		for( ParseObject highscore : score_list )
				        	   			ranking_params.put( "score", (Integer)highscore.get(mission_type + "_highscore") );
				        	   		
				        	   		callCloudFuncForRanking( ranking_params );

			        	   }
			           }
				}
			});
		}
	}
	
	/*
	 *  Send the current user's highscore for
	 *  the given country to GDscript
	 */
	
	public void getUserHighscore( final String country ) {
		// Only the first matching row is read, and its value is passed raw as one argument, so a
		// missing field arrives as null.
		if( ParseUser.getCurrentUser() == null )
			Log.v( TAG, "Not logged in, highscore is null" );
		else {
			ParseQuery<ParseObject> highscore_query = new ParseQuery<ParseObject>("Leaderboard");
			highscore_query.whereEqualTo( "FacebookId", ParseUser.getCurrentUser().get("FacebookId") );
			highscore_query.findInBackground(new FindCallback<ParseObject>() {

				@Override
				public void done(List<ParseObject> score_list, ParseException e) {
					if( e != null )
						Log.v( TAG, "(parse cloud) error occurred : " + e.getLocalizedMessage() );
					else if( score_list.size() == 0 )
						Log.v( TAG, "Did not retrieve any object from server" );
					else
						callDeferred( "set_user_highscore", score_list.get(0).get(country + "_highscore") );
				}
			});
		}
	}
	
	/*
	 *  Set ranking information for given parameter
	 * 
	 */
	
	private void callCloudFuncForRanking( final Map<String, Object> ranking_params ) {
		// Both ranking paths end here; a cloud error sends nothing.
		ParseCloud.callFunctionInBackground("get_ranking", ranking_params, new FunctionCallback<Integer>() {
			  @Override
			  public void done(Integer score_ranking, ParseException e) {
			    if (e == null) {
			    	try {
			    		//Send score ranking to GDscript
			    		callDeferred( "set_player_ranking" , new Object[]{ score_ranking } );
			    	} catch( Exception ex ) {
			    		Log.v( TAG, "Exception thrown : " + ex.getMessage() );
			    	}
			    }
			  }
		});
	}
	
	/*
	 *  Prepare friends ranking information
	 *  for cloud function
	 */	
	
	public void getFriendsRanking( final String mission_type ) {

		// Two queries run in sequence: the friends row supplies the friends list, then the
		// Leaderboard row supplies the score, and only after that is the ranking function called.
		// Without a logged-in user, nothing happens.
		if( ParseUser.getCurrentUser() != null ) {
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("country", mission_type);
			
	        ParseQuery<ParseObject> friends_query = new ParseQuery<ParseObject>("facebook_friends");
	        friends_query.whereEqualTo("FacebookId", ParseUser.getCurrentUser().get("FacebookId"));
	        friends_query.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(List<ParseObject> friendsRows, ParseException e) {
					if( e == null ) {
						for( ParseObject friendsRow : friendsRows )
							params.put("friends" , friendsRow.get("FacebookFriends"));
						
						// This runs only after the friends query succeeds; if no friends row
						// matched, the ranking goes out without friends.
						final ParseQuery<ParseObject> inner_query = new ParseQuery<ParseObject>("Leaderboard");
						inner_query.whereEqualTo( "FacebookId", ParseUser.getCurrentUser().get( "FacebookId" ) );
						inner_query.findInBackground(new FindCallback<ParseObject>() {

							@Override
							public void done(List<ParseObject> score_list, ParseException e) {
								 if (e != null) {
									  Log.v( TAG, "(parse cloud) error occurred : " + e.getLocalizedMessage() );
					           } else {
					        	   
					        	   if( score_list.size() == 0 )
					        		   Log.v( TAG, "Did not retrieve any object from server" );
					        	   else{

					        		   		//Get score from server for setting in ranking_params
						        	   		for( ParseObject highscore : score_list )
						        	   			params.put( "score" , (Integer)highscore.get(mission_type + "_highscore") );
						        	   		
						        	   		callCloudFuncForRanking( params );
					        	   }
					           }
							}
						});
					}
				}
	        });
		}
	}
	
	/*
	 * Create Dictionary object while reformatting called obtained 
	 * from server
	 */
	
	public Dictionary convertToDic( List<ParseObject> data_list, String[] data ) {
		// A later object overwrites an earlier one under the same key. A value whose class is
		// exactly HashMap is copied into a nested Dictionary, with its level_scores and
		// level_unlocked entries converted one level deeper; any other value, including other Map
		// types, is stored as is. If copying a map fails, that key is logged and skipped.
		Dictionary p_converted_to_dic = new Dictionary();
		for( ParseObject p_object : data_list ) {
			for( String data_key : data ) {
				if( p_object.containsKey(data_key) ) {
					Dictionary aux_dic = new Dictionary();
					Object source = p_object.get(data_key);
					if( !source.getClass().getName().equals("java.util.HashMap") ) {
						p_converted_to_dic.put(data_key, source);
					} else {
						try {
							@SuppressWarnings( { "unchecked", "rawtypes" } )
							final Map<String, Object> p_dic = (HashMap)source;
							for( String s_key : p_dic.keySet() ) {
								if( s_key.equals( "level_scores" ) || s_key.equals( "level_unlocked" ) ) {
									@SuppressWarnings({ "unchecked", "rawtypes" })
									final Map<String, Object> inner_list = (HashMap)p_dic.get( s_key );
									Dictionary inner_dictionary = new Dictionary();
									for( String list_key : inner_list.keySet() ) {
										Log.v( TAG, "object key : " + list_key);
										inner_dictionary.put( list_key, inner_list.get( list_key ) );
									}
									aux_dic.put( s_key, inner_dictionary );
								} else aux_dic.put( s_key , p_dic.get(s_key) );
							}
							p_converted_to_dic.put( data_key, aux_dic );
						} catch( Exception e ) {
							Log.v( TAG, "Exception caught : " + e.getMessage() );
						}
					}
					
				}
			}
		}
		return p_converted_to_dic;
	}
	
}
