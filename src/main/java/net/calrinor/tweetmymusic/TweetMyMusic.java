package net.calrinor.tweetmymusic;

import android.app.Application;
import android.util.Log;

import net.calrinor.tweetmymusic.managers.OauthManager;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Holds the single Twitter client for the app. It is configured with stored OAuth data when the
 * app starts.
 */
public class TweetMyMusic extends Application {

	public final static String TAG = TweetMyMusic.class.getSimpleName();
	private Twitter twitter;
	private OauthManager oauthManager;
	private RequestToken currentRequestToken;

	@Override
	public void onCreate() {
		super.onCreate();

		oauthManager = new OauthManager(this);

		twitter = new TwitterFactory().getInstance();
		oauthManager.configureOauth(twitter);
	}

	public Twitter getTwitter() {
		return twitter;
	}

	public boolean isAuthorized() {
		return oauthManager.hasAccessTokens();
	}

	public String startAuthorization() {
		try {
			// The request token is created once per sign-in and reused, so authorized() exchanges the
			// same token whose URL was shown. Returns null when the request fails.
			if (currentRequestToken == null) {
				currentRequestToken = twitter.getOAuthRequestToken();
			}
			
			return currentRequestToken.getAuthorizationURL();
			
		} catch (TwitterException e) {
			Log.w(TAG, "Error on beingAuthorized request token");
		} catch (IllegalStateException e) {
			Log.w(TAG, "Error on beingAuthorized request token");
		}
		
		return null;
	}

	/**
	 * Trades the verifier for an access token and stores it. On failure this is only logged, and
	 * nothing is stored.
	 */
	public void authorized(String OAuth) {
		try {
			AccessToken accessToken = twitter.getOAuthAccessToken(currentRequestToken, OAuth);
			oauthManager.storeAccessToken(accessToken);
			Log.v("twitter", "logged");
		} catch (TwitterException e) {
			Log.e("twitter", "unable to signin");
		}
	}

	public void removeAccessTokens() {
		oauthManager.removeAccessToken();
		// A later sign-in asks for a new request token, on a new client with nothing of the old
		// account (twitter4j keeps the user id that it looked up first).
		currentRequestToken = null;
		twitter = new TwitterFactory().getInstance();
		oauthManager.configureOauth(twitter);
	}
}
