/*
 * Hosts the editable tweet template. onCreateView inflates the layout, gives the symbol buttons
 * and the text field one shared asset font, and keeps the field in etTweet, which every other
 * method reads or writes. onResume pulls any saved text from MainActivity, insertDatatoTweet
 * splices strings in at the cursor for the clicked view, and onPause hands the fragment back to
 * MainActivity.checkTweetContents. checkSavedOptions requires the text to hold both the artist and
 * song strings and falls back to the activity's default otherwise. The other methods need
 * onCreateView to have run first, since etTweet is null until then.
 */
package net.calrinor.tweetmymusic;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import net.calrinor.tweetmymusic.constants.TweetConstants;

public class TweetContentFragment extends SherlockFragment implements TweetConstants {

	private EditText etTweet;

	public TweetContentFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_tweetcontents, container, false);
		
		Button	smile = (Button) v.findViewById(R.id.bt_smile),
			    heart = (Button) v.findViewById(R.id.bt_heart),
			     note = (Button) v.findViewById(R.id.bt_single_note),
			doublenote = (Button) v.findViewById(R.id.bt_note),
			     star = (Button) v.findViewById(R.id.bt_full_star),
			  handleft = (Button) v.findViewById(R.id.bt_hand_left),
			 handright = (Button) v.findViewById(R.id.bt_hand_right),
			 separator = (Button) v.findViewById(R.id.bt_separator),
			     space = (Button) v.findViewById(R.id.bt_space);

		// One Typeface loaded from assets is shared by all nine buttons and the text field, so the
		// symbol strings render with the same glyphs on the buttons and in the tweet.
		Typeface typeFace = Typeface.createFromAsset(getSherlockActivity().getAssets(), "fonts/DejaVuSans.ttf");
		smile		.setTypeface(typeFace);
		heart		.setTypeface(typeFace);
		note		.setTypeface(typeFace);
		doublenote	.setTypeface(typeFace);
		star		.setTypeface(typeFace);
		handleft	.setTypeface(typeFace);
		handright	.setTypeface(typeFace);
		separator	.setTypeface(typeFace);
		space		.setTypeface(typeFace);
		
		etTweet = (EditText) v.findViewById(R.id.tweet_contents);
		etTweet.setTypeface(typeFace);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity m = ((MainActivity) getSherlockActivity());
		// Only a non-null saved text overwrites the field; otherwise the field keeps whatever it
		// holds.
		if (m != null && m.getSavedTweetContents() != null) {
			etTweet.setText(m.getSavedTweetContents());
		}
	}

	public void insertDatatoTweet(View v) {
		// The insertion point is the selection end, so a selected range is kept and the string
		// goes after it. With a bare cursor at 4 in "abcdefg", the space button gives "abcd efg".
		// Ids not listed fall through and change nothing.
		int pos = this.etTweet.getSelectionEnd();

		switch (v.getId()) {
		case R.id.bt_song:
			this.etTweet.getText().insert(pos, getString(R.string.song));
			break;
		case R.id.bt_artist:
			this.etTweet.getText().insert(pos, getString(R.string.artist));
			break;
		case R.id.bt_album:
			this.etTweet.getText().insert(pos, getString(R.string.album));
			break;
		case R.id.bt_nowplaying:
			this.etTweet.getText().insert(pos, getString(R.string.nowplaying));
			break;
		case R.id.bt_tweetmymusic:
			this.etTweet.getText().insert(pos, getString(R.string.i_m_using) + " " + "@ExampleAccount");
			break;
		case R.id.bt_heart:
			this.etTweet.getText().insert(pos, getString(R.string.full_heart));
			break;
		case R.id.bt_single_note:
			this.etTweet.getText().insert(pos, getString(R.string.single_note));
			break;
		case R.id.bt_note:
			this.etTweet.getText().insert(pos, getString(R.string.note));
			break;
		case R.id.bt_full_star:
			this.etTweet.getText().insert(pos, getString(R.string.full_start));
			break;
		case R.id.bt_hand_right:
			this.etTweet.getText().insert(pos, getString(R.string.hand_right));
			break;
		case R.id.bt_hand_left:
			this.etTweet.getText().insert(pos, getString(R.string.hand_left));
			break;
		case R.id.bt_smile:
			this.etTweet.getText().insert(pos, getString(R.string.smile));
			break;
		case R.id.bt_separator:
			this.etTweet.getText().insert(pos, getString(R.string.separator));
			break;
		case R.id.bt_space:
			this.etTweet.getText().insert(pos, " ");
			break;
		// Default and clear replace the whole text instead of inserting at the cursor; default
		// does nothing while no activity is attached.
		case R.id.bt_default:
			MainActivity m = (MainActivity)getSherlockActivity();
			if(m != null){
				this.etTweet.setText(m.getDefaultTweetContents());
			}
			break;
		case R.id.bt_clear:
			this.etTweet.setText("");
			break;
		}
	}

	public void checkSavedOptions() {
		String current = etTweet.getText().toString();
	    MainActivity m = (MainActivity) getSherlockActivity();
		// The text must contain both the artist and the song strings. Missing either one resets it
		// to the default with a long toast, but only while an activity is attached.
		if (!current.contains(getString(R.string.artist)) || !current.contains(getString(R.string.song))) {
			if(m != null){
				Toast.makeText(m, R.string.invalid_tweet_format_set_by_default, Toast.LENGTH_LONG).show();
				etTweet.setText(m.getDefaultTweetContents());
			}
		}

	}

	public String getCurrentTweetContents() {
		return etTweet.getText().toString();
	}

	public void setCurrentTweetContents(String contents) {
		etTweet.setText(contents);
	}
	
	@Override
	public void onPause() {
		// Each pause passes this fragment to MainActivity.checkTweetContents, and only while the
		// fragment is attached.
		super.onPause();
		MainActivity m = (MainActivity) getSherlockActivity();
		if (m != null) {
			m.checkTweetContents(this);
		}
	}
}
