package net.calrinor.tweetmymusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;

import net.calrinor.tweetmymusic.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class TwitterJobsTest {

    private ActivityController<MainActivity> main;

    @Before
    public void launch() throws Exception {
        TwitterStandIn.start();
        main = AndroidHost.launchMain();
    }

    private String welcome() {
        return ((TextView) main.get().findViewById(R.id.twitter_welcome)).getText().toString();
    }

    @Test
    public void signInShowsUserStatsAndAvatar() throws Exception {
        assertEquals("Sign in to Twitter", welcome());
        AndroidHost.signIn(main, "ada");
        assertEquals("Logged in", ShadowToast.getTextOfLatestToast());
        AndroidHost.waitFor(() -> welcome().endsWith(" @ada"));
        assertEquals("You have not tweeted any song yet",
                ((TextView) main.get().findViewById(R.id.twitter_info)).getText().toString());
        ImageView avatar = (ImageView) main.get().findViewById(R.id.twitter_avatar);
        String url = ((TwitterFragment) main.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_twitter)).getUser().getBiggerProfileImageURL();
        int standInColour = BitmapFactory.decodeStream(new URL(url).openStream()).getPixel(36, 36);
        AndroidHost.waitFor(() -> {
            Drawable shown = avatar.getDrawable();
            if (shown instanceof TransitionDrawable) {
                shown = ((TransitionDrawable) shown).getDrawable(1);
            }
            return ((BitmapDrawable) shown).getBitmap().getPixel(36, 36) == standInColour;
        });
    }

    @Test
    public void signOutThenSignInAsAnother() throws Exception {
        AndroidHost.signIn(main, "bob");
        AndroidHost.waitFor(() -> welcome().endsWith(" @bob"));
        shadowOf(main.get()).clickMenuItem(R.id.menu_signout);
        assertEquals("Sign in to Twitter", welcome());
        shadowOf(main.get()).clickMenuItem(R.id.menu_signout);
        assertEquals("Sign in to Twitter first", ShadowToast.getTextOfLatestToast());
        AndroidHost.signIn(main, "dora");
        AndroidHost.waitFor(() -> welcome().endsWith(" @dora"));
    }

    @Test
    public void restartKeepsTheSessionAndTheCachedUser() throws Exception {
        AndroidHost.signIn(main, "cy");
        AndroidHost.waitFor(() -> welcome().endsWith(" @cy"));
        main.pause().stop().destroy();
        TweetMyMusic app = (TweetMyMusic) RuntimeEnvironment.getApplication();
        app.onCreate();
        assertTrue(app.isAuthorized());
        main = AndroidHost.launchMain();
        assertTrue(welcome().endsWith(" @cy"));
        assertTrue(main.get().getStoredAvatarURL().endsWith("_bigger.png"));
    }

    @Test
    public void refusedTokenShowsSessionExpired() {
        main.pause().stop().destroy();
        RuntimeEnvironment.getApplication().getSharedPreferences("cucut", 0).edit()
                .putString("token", "7-never-issued").putString("secretToken", "secret").commit();
        ((TweetMyMusic) RuntimeEnvironment.getApplication()).onCreate();
        main = AndroidHost.launchMain();
        AndroidHost.waitFor(() -> "Your session has expired, please sign in again".equals(ShadowToast.getTextOfLatestToast()));
    }
}
