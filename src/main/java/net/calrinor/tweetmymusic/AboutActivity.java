package net.calrinor.tweetmymusic;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Says what the app is about. Opened from the "about" item of the main menu.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        about.setPadding(24, 24, 24, 24);
        about.setText(R.string.about_text);
        setContentView(about);
    }
}
