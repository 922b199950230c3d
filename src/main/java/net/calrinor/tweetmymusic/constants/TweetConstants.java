/*
 * Constants shared across the app: string resource ids, symbol characters, preference file and key
 * names, a notification id, an activity request code, and defaults for location and limit
 * settings.
 */
package net.calrinor.tweetmymusic.constants;

import net.calrinor.tweetmymusic.R;

public interface TweetConstants {
	String APP_TWITTER_USER = "@TweetMyMusicAPP";

	int NOTIFICATION_ID = 1945;
	
	/**
	 * These hold resource ids, not text, so they must be resolved through a Context's getString
	 * before being put into a string.
	 */
	int TWEET_NOW_PLAYING = R.string.nowplaying;
	int TWEET_ALBUM = R.string.album;
	int TWEET_ARTIST = R.string.artist;
	int TWEET_SONG = R.string.song;
	int TWEET_IM_USING = R.string.i_m_using;

	String TWEET_SINGLE_NOTE = "♪";
	String TWEET_NOTE = "♫";
	String TWEET_NOTE_FULL = "♬";
	
	String TWEET_SMILE = "☺";
	String TWEET_HEART = "♡";
	String TWEET_HEART_FULL = "♥";
	String TWEET_SEPARATOR = "‒";
	String TWEET_HAND_LEFT = "☚";
	String TWEET_HAND_RIGHT = "☛";
	String TWEET_STAR = "☆";

	String TWEET_STAR_FULL ="★";

	String DEFAULT_GOOGLE_PLAY_MUSIC = "com.google.android.music";
	
	/**
	 * Each key names a stored preference value, so renaming a key leaves values already saved
	 * under the old name unread.
	 */
	String PREFS_NAME = "myprefs";
	String PREFS_USER_TWEET_TIME = "tweettime";
	String PREFS_USER_NAME = "userscreenname";
	String PREFS_USER_AVATAR = "useravatarurl";
	String PREFS_USER_TWEET_COUNT = "tweetcount";
	String PREFS_PACKAGE_NAME = "packagename";
	String PREFS_TWEET_CONTENTS = "tweetcontents";
	String PREFS_TWEET_LIMIT = "tweetlimit";
	String PREFS_TWEET_LOCATION = "addlocation";
	String PREFS_FILTRE = "filtre";
	
	int RESULT_SELECT_APP = 100;
	
	boolean DEFAULT_TWEET_LOCATION = false;
	int MIN_TIME_LOCATION = 5000;
	int MIN_DISTANCE_LOCATION = 50;
	
	int DEFAULT_TWEET_LIMIT = 0;
	
	int DEFAULT_FILTRE = 0;
	

}
