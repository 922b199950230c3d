/*
 * Fetches the authenticated user's profile on a background thread and passes it to the responder
 * on the UI thread. On failure no callback runs; instead errorCode, which doInBackground writes
 * and onPostExecute reads, selects a toast message.
 */
package net.calrinor.tweetmymusic.twitter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import net.calrinor.tweetmymusic.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class GetUser extends AsyncTask<Void, Void, User> {
	
    public interface IGetUser {
		public void onGetUser(User user);
	}

	private Context context;
	private IGetUser responder;
	private Twitter twitter;
	private int errorCode = 0;
	
	public GetUser(Context context, IGetUser responder, Twitter twitter){
		this.responder = responder;
		this.twitter = twitter;
		this.context = context;
	}

	@Override
	protected User doInBackground(Void... params) {
		User user = null;
		try{
			// An IllegalStateException from this call is mapped to the code 999 below.
			user = twitter.showUser(twitter.getId());
		} catch(TwitterException e){
			Log.e("Twitter", "Error get user");
			// The HTTP status is checked first so an expired session maps to 401; any other
			// failure keeps Twitter's own error code.
			errorCode = e.getStatusCode() == 401 ? 401 : e.getErrorCode();
		} catch(IllegalStateException e){
			Log.e("Twitter", "Error get user");
			errorCode = 999;
		}
		return user;
	}
	
	@Override 
    protected void onPostExecute(User user){
		if (user!= null){
			responder.onGetUser(user);
		}else if(errorCode != 0){
			if (errorCode == 401){
				Toast.makeText(context, R.string.your_session_has_expired_please_re_login, Toast.LENGTH_SHORT).show();
			} else if (errorCode != 999) {
				Toast.makeText(context, R.string.error_getting_your_twitter_user, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.error_on_get_twitter_user_are_you_logged_, Toast.LENGTH_SHORT).show();
			}
		}
		super.onPostExecute(user);
	}

}
