/*
 * Holds the OAuth credentials for a twitter4j client. The constructor reads the consumer key and
 * secret from a raw properties resource and restores any access token saved in private shared
 * preferences. configureOauth copies these into a Twitter instance. storeAccessToken and
 * removeAccessToken keep the preferences and the in-memory token in step, so hasAccessTokens
 * reflects what is saved.
 */
package net.calrinor.tweetmymusic.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.calrinor.tweetmymusic.R;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;

public class OauthManager{
	
	private static final String TAG = OauthManager.class.getSimpleName();
	private static final String ACCESS_TOKEN = "token";
	private static final String SECRET_ACCESS_TOKEN = "secretToken";
	public static final String APPLICATION_PREFS = "cucut";
	
	private Context context;
	private String consumerKey;
	private String consumerSecretKey;
	private AccessToken accessToken;
	private SharedPreferences prefs;
	
	public OauthManager(Context context){
		this.context = context;
		// prefs must be set before getStoredAccessToken runs, because that method reads from it.
		prefs = this.context.getSharedPreferences(APPLICATION_PREFS, Context.MODE_PRIVATE);
		loadConsumerKeys();
		accessToken = getStoredAccessToken();
	}
	
	private AccessToken getStoredAccessToken(){
		AccessToken currentToken = null;
		String token = prefs.getString(ACCESS_TOKEN, null);
		String secretToken = prefs.getString(SECRET_ACCESS_TOKEN, null);
		// The token counts as stored only when both halves are present; if only one is saved, it
		// is treated as logged out.
		if (token != null && secretToken != null){
			// This also sets the field, and the constructor then assigns the same object to it
			// again.
			accessToken = new AccessToken(token, secretToken);
			currentToken = accessToken;
		}
		return currentToken;
	}
	
	private void loadConsumerKeys(){
		InputStream is = context.getResources().openRawResource(R.raw.oauth);
        Properties props = new Properties();
        try {
        	props.load(is);
			// A missing property yields null for that key.
			consumerKey = props.getProperty("consumer_key");
			consumerSecretKey = props.getProperty("consumer_secret_key");
			is.close();
		} catch (IOException e) {
			// On a read failure the exception is only logged, so the consumer keys stay null for
			// later calls.
			Log.w(TAG, "Error on load consumers keys");
		} 
	}
	
	public void configureOauth(Twitter twitter){
		twitter.setOAuthConsumer(consumerKey, consumerSecretKey);
		// With no stored token, only the consumer is set and the client has no user credentials.
		if (accessToken != null){
			twitter.setOAuthAccessToken(accessToken);
		}
	}
	
	public boolean hasAccessTokens(){
		return accessToken != null;
	}

	public void storeAccessToken(AccessToken accessToken){
		SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ACCESS_TOKEN, accessToken.getToken());
        editor.putString(SECRET_ACCESS_TOKEN, accessToken.getTokenSecret());
        // commit writes synchronously, so the token is saved before the in-memory field changes.
        editor.commit();
        this.accessToken = accessToken;
	}
	
	public void removeAccessToken() {
		      SharedPreferences.Editor editor = prefs.edit();
		      editor.remove(ACCESS_TOKEN);
		      editor.remove(SECRET_ACCESS_TOKEN);
		      editor.commit();
		      this.accessToken = null;
    }
	
}
