/*
 * Shows the signed-in Twitter account (greeting, avatar and tweet statistics) or, when signed out,
 * a tappable sign-in prompt. onCreateView builds the views and an ImageFetcher backed by an image
 * cache, and every onResume calls refresh, which picks between loggedState and notLoggedState.
 * loggedState first draws the values stored in MainActivity, then starts a GetUser task. That
 * task's onGetUser callback stores the fetched User in mUser and redraws only the name or avatar
 * that differ from the stored ones. onDestroy shuts down the image fetcher and its cache.
 */
package net.calrinor.tweetmymusic;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Random;

import net.calrinor.tweetmymusic.twitter.GetUser;
import net.calrinor.tweetmymusic.utils.ImageCache;
import net.calrinor.tweetmymusic.utils.ImageFetcher;

import twitter4j.User;

public class TwitterFragment extends SherlockFragment implements GetUser.IGetUser {

	private ImageView avatar;
	private TextView screenName;
	private TextView stadistics;

	private ImageFetcher mImageFetcher;
	private GetUser mProcessGetUser;

	/**
	 * Null until GetUser reports back, and reset to null on sign-out; refresh uses it to decide
	 * whether a new fetch is needed.
	 */
	private User mUser;
	private static final String IMAGE_CACHE_DIR = "thumbs";
	private int mImageThumbSize;

	public TwitterFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_twitter, container, false);
		
		// prevent stealing focus
		v.findViewById(R.id.preventfocuslayer).requestFocus();
		
		avatar  = (ImageView) v.findViewById(R.id.twitter_avatar);
		screenName = (TextView) v.findViewById(R.id.twitter_welcome);
		stadistics = (TextView) v.findViewById(R.id.twitter_info);
		
		// The avatar dimension in pixels, passed to the ImageFetcher constructor.
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.avatar_size);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getSherlockActivity(), IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

		mImageFetcher = new ImageFetcher(getSherlockActivity(), mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.twitter_logo_nodpi);
		mImageFetcher.setImageFadeIn(true);
		mImageFetcher.addImageCache(getSherlockActivity().getSupportFragmentManager(), cacheParams);
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Work is unpaused and early exit is set before the cache is flushed and then closed, in
		// that order.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		mImageFetcher.closeCache();
	}

	/**
	 * Once a user has been received, later resumes keep the shown user and start no new fetch
	 * until a sign-out; they only redraw the stats from the stored count.
	 */
	public void refresh(){
		MainActivity m = (MainActivity)getSherlockActivity(); 
		if(m. isLogged()){
			if(mUser == null){
				loggedState();
			}else{
				setUpStadistics(m.getResources(), m.getStoredTweetCount(), m.getStoredInitTime());
			}
		}else{
			// Forget the signed-out user, so the next sign-in fetches and shows its user.
			mUser = null;
			notLoggedState();
		}
	}

	private void notLoggedState() {
		avatar.setImageDrawable(null);
		avatar.setBackgroundResource(R.drawable.twitter_selector);
		avatar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				loginProcess();
			}
		});

		screenName.setText(R.string.sign_in);
		screenName.setClickable(true);
		screenName.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				loginProcess();
			}
		});
		stadistics.setText(R.string.this_app_does_not_stores_the_twitter_user_and_password);
		stadistics.setClickable(true);
		stadistics.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				loginProcess();
			}
		});
	}

	private void loggedState() {

		avatar		.setClickable(false);
		screenName	.setClickable(false);
		stadistics  .setClickable(false);

		MainActivity m = (MainActivity)getSherlockActivity();
		if(m != null){
			if(m.getStoredUsername() != null){
				setUpSaluteAndScreenName("@"+m.getStoredUsername());
			}
			
			setUpStadistics(m.getResources(), m.getStoredTweetCount(), m.getStoredInitTime());
			
			if(m.getStoredAvatarURL() != null){
				mImageFetcher.loadImage(m.getStoredAvatarURL(), avatar);
			}
			
			// An earlier task that has finished is cancelled and released. A new GetUser is then
			// created and executed on every call, with this fragment as its callback.
			if (mProcessGetUser != null && mProcessGetUser.getStatus().equals(AsyncTask.Status.FINISHED)) {
				mProcessGetUser.cancel(true);
				mProcessGetUser = null;
			}
			mProcessGetUser = new GetUser(m, this, m.getTwitter());
			mProcessGetUser.execute();
		}
	}

	private void setUpSaluteAndScreenName(String screenname) {
		String[] types = getResources().getStringArray(R.array.hello_types); 
        Random r = new Random();
        // A random greeting from the array is picked on each call. The span starts at the
        // greeting's length, so it colours the space and the screen name: "Hi" plus " @bob" spans
        // indices 2 to 7.
        String salute = types[r.nextInt(types.length)];
        SpannableString sp = new SpannableString(salute + " " + screenname);
	    
		// colour only the screen name part
		sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_light)), salute.length(), sp.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		screenName.setText(sp);
	}

	public void setUpStadistics(Resources resources, int count, long time) {
		// Elapsed time since the stored start is rounded up to whole days, and zero elapsed time
		// counts as 1 day so the division below has a non-zero divisor. For example, 36 hours
		// gives ceil(1.5) = 2 days, and 5 tweets over 2 days show as "2.5".
		int days= (int) Math.ceil((System.currentTimeMillis() - time) / (double) (1000 * 60 * 60 * 24));
		if(days == 0)
			days=1;
		
		float tweetperday = (((float)count) / days); 
		
		// A zero count shows a fixed message instead of the formatted statistics.
		if(count == 0){
			stadistics.setText(R.string.you_have_not_tweeted_any_song_yet);
		}else{
		stadistics.setText(String.format(resources.getString(R.string.welcome_message), 
				count, 
				days,
				String.format("%.1f",tweetperday)));
		}

	}

	protected void loginProcess() {
		MainActivity m = (MainActivity)getSherlockActivity();
		if(m != null){
			m.onClickSignin();
		}
	}

	public User getUser(){
		return mUser;
	}

	public void onGetUser(User u) {
		this.mUser = u;

		setUpUserData();
	}

	private void setUpUserData() {
		MainActivity m = (MainActivity)getSherlockActivity();
		if(mUser != null && m != null){
			// loggedState has already drawn the stored username and avatar, so each is redrawn
			// only when none was stored or the fetched value differs from it.
			if(m.getStoredUsername() == null ||
					!m.getStoredUsername().contentEquals(mUser.getScreenName())){
				setUpSaluteAndScreenName("@"+mUser.getScreenName());
			}

			if(m.getStoredAvatarURL() == null ||
					!m.getStoredAvatarURL().contentEquals(mUser.getBiggerProfileImageURL())){
				mImageFetcher.loadImage(mUser.getBiggerProfileImageURL(), avatar);
			}
		}

	}
}
