package com.android.godot;

import com.parse.ParseObject;

import java.util.List;

/**
 * Contract for the Parse-backed game features that the Godot layer uses; MrBeanGame is its
 * implementation.
 */
public interface ParseGame {
	
	public void callDeferred(final String function, final Object... obj);
	public ParseObject tryLocal( ParseObject cloudObject, ParseObject localObject, String[] fields );
	public void getGlobalLeaderboard( String language );
	public void getFriendsLeaderboard( String language, FacebookHelper face );
	public void getGlobalRanking( final String language );
	public void getFriendsRanking( final String language );
	/**
	 * Gathers the given keys of the rows into one Dictionary, as set_player_data hands it.
	 */
	Dictionary convertToDic( List<ParseObject> data_list, String[] data );
}
