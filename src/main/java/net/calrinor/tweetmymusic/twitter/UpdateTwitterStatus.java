/*
 * Posts one tweet from a background thread after waiting time milliseconds, with the last location
 * attached when one is known and addLocation is true. On success it passes the track given at
 * construction to updater.postUpdate on the UI thread. On failure errorCode, set in
 * doInBackground, selects a toast: 401 for an expired session, 187 for a duplicate, 999 for an
 * IllegalStateException, and a generic message for anything else. The delay leaves a window in
 * which the task can be cancelled before anything is sent.
 */
package net.calrinor.tweetmymusic.twitter;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import net.calrinor.tweetmymusic.MusicDetectorService;
import net.calrinor.tweetmymusic.R;

import twitter4j.GeoLocation;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

//AsyncTask<Params (dadesQueEntren), Progress (Progress Bar), Result (dadesQueSurten)> 
public class UpdateTwitterStatus extends AsyncTask<String, Void, twitter4j.Status>{
	
	public interface IUpdateTwitterStatus {
		public void postUpdate(MusicDetectorService.Track track);
	}
	
	private Context context;
	private Twitter twitter;
	private int errorCode = 0;
	private IUpdateTwitterStatus updater;
	private MusicDetectorService.Track track;
	private Location lastLocation;
	private boolean addLocation;
	private long time;
	
	public UpdateTwitterStatus(IUpdateTwitterStatus updater, Context context, Twitter twitter, MusicDetectorService.Track track, Location location, boolean addLocation, long time){
		this.twitter = twitter;
		this.context = context;
		this.updater = updater;
		this.track = track;
		this.lastLocation = location;
		this.addLocation = addLocation;
		this.time = time;
	}
		
	@Override
	protected twitter4j.Status doInBackground(String... tweet) {
		twitter4j.Status status = null;
		// Only the first argument is used, so execute must receive at least one string.
		String updateTweet = tweet[0];
		try{
			//WAIT BEFORE TWEET
			Thread.sleep(time);
			// If the task is cancelled during the wait, nothing is posted, status stays null and
			// errorCode stays 0, so no toast appears.
			if (!isCancelled()){
				StatusUpdate update = new StatusUpdate(updateTweet);
				//ADD LOCATION
				if (lastLocation != null && addLocation){
					GeoLocation geolocation = new GeoLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
					update.setLocation(geolocation);
					update.setDisplayCoordinates(true);
				}
				status = twitter.updateStatus(update);
			}
		} catch(TwitterException e){
			Log.e("Twitter", "Error updating status");
			// For example, an HTTP 403 carrying Twitter error code 187 stores 187, which selects
			// the duplicate-tweet toast.
			errorCode  = e.getStatusCode() == 401 ? 401 : e.getErrorCode();
		} catch (InterruptedException e) {
			// errorCode stays 0 here, so an interrupted post shows no message.
			Log.e("Thread", "Interrupted");
		} catch (IllegalStateException e2){
			Log.e("Twitter", "Error updating status");
			errorCode = 999;
		}
		return status;
	}

	@Override 
    protected void onPostExecute(twitter4j.Status status){
		if (status!= null){
			// The track passed on is the one given to the constructor, not one read back from the
			// posted status.
			updater.postUpdate(track);
		}else if(errorCode != 0){
			if (errorCode == 401){
				Toast.makeText(context, R.string.your_session_has_expired_please_re_login, Toast.LENGTH_SHORT).show();
			} else if (errorCode == 187){
				Toast.makeText(context, R.string.tweet_duplicated_, Toast.LENGTH_SHORT).show();
			} else if (errorCode != 999) {
				Toast.makeText(context, R.string.error_sending_new_tweet, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.error_updating_your_status_are_you_logged, Toast.LENGTH_SHORT).show();
			}
		}
		super.onPostExecute(status);
	}

}
