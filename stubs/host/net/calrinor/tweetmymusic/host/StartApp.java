/*
 * The start example (see README): Robolectric, the host, starts the app as Android would, against
 * the Twitter stand-in, and prints what the main screen shows. With -DscreenName=NAME the host
 * also signs in under that name on the stand-in's page and prints the screen again.
 */
package net.calrinor.tweetmymusic.host;

import android.widget.TextView;

import net.calrinor.tweetmymusic.MainActivity;
import net.calrinor.tweetmymusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TwitterStandIn.start();
        ActivityController<MainActivity> main = AndroidHost.launchMain();
        print(main.get());
        String screenName = System.getProperty("screenName");
        if (screenName != null) {
            AndroidHost.signIn(main, screenName);
            TextView welcome = (TextView) main.get().findViewById(R.id.twitter_welcome);
            AndroidHost.waitFor(() -> welcome.getText().toString().contains("@" + screenName));
            print(main.get());
        }
    }

    private static void print(MainActivity activity) {
        System.out.println("---- main screen ----");
        for (String text : AndroidHost.shownTexts(activity)) {
            System.out.println(text);
        }
    }
}
