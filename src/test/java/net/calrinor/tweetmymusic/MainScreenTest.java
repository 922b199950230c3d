/*
 * Robolectric tests of the main screen, each started through AndroidHost.launchMain. They cover
 * what the screen shows on launch and the settings panel, which slides over the content on normal
 * screens and is a fixed fragment on large ones. They also check which "myprefs" values are
 * written and when, what survives destroying and relaunching the activity, and the intents sent by
 * the rate and about menu items.
 */
package net.calrinor.tweetmymusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import net.calrinor.tweetmymusic.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Mode 0 is MODE_PRIVATE; this reads the same file the app writes, so the assertions see what
     * it saved.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", 0);
    }

    @Test
    public void opensWithPanelsAndSlidingMenu() {
        MainActivity m = AndroidHost.launchMain().get();
        assertNotNull(m.getSupportFragmentManager().findFragmentById(R.id.fragment_player));
        assertTrue(AndroidHost.shownTexts(m).containsAll(java.util.Arrays.asList("Sign in to Twitter",
                "Tap to choose your music player", m.getDefaultTweetContents())));
        // The settings panel starts closed.
        assertFalse(m.findViewById(R.id.slinding_frame).isShown());
        // On normal screens the settings fragment is added under the tag "settings" even while its
        // panel is hidden; on large screens it has no tag (see
        // largeScreenHoldsTheSettingsAndSavesThemOnPause).
        assertTrue(m.getSupportFragmentManager().findFragmentByTag("settings").isAdded());
        // Launching binds to the service exactly once.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void settingsMenuSavesWhenItCloses() {
        ActivityController<MainActivity> main = AndroidHost.launchMain();
        MainActivity m = main.get();
        shadowOf(m).clickMenuItem(R.id.menu_settings);
        assertTrue(m.findViewById(R.id.slinding_frame).isShown());
        ((Spinner) m.findViewById(R.id.spinner_when_tweet)).setSelection(2);
        ((EditText) m.findViewById(R.id.tweet_limit)).setText("5");
        // The first back press closes the open settings panel and saves; the activity keeps
        // running. Only the second back press finishes it.
        m.onBackPressed();
        assertFalse(m.findViewById(R.id.slinding_frame).isShown());
        assertFalse(m.isFinishing());
        // Spinner position 2 is stored as the int "filtre", and the text "5" is stored parsed as
        // the int 5 under "tweetlimit".
        assertEquals(2, prefs().getInt("filtre", -1));
        assertEquals(5, prefs().getInt("tweetlimit", -1));
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenHoldsTheSettingsAndSavesThemOnPause() {
        ActivityController<MainActivity> main = AndroidHost.launchMain();
        // The large layout places the settings fragment by id.
        assertNotNull(main.get().findViewById(R.id.fragment_settings));
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("settings"));
        ((EditText) main.get().findViewById(R.id.tweet_limit)).setText("9");
        // With no sliding panel to close, settings are saved when the activity pauses.
        main.pause();
        assertEquals(9, prefs().getInt("tweetlimit", -1));
    }

    @Test
    public void settingsAndTemplateSurviveARestart() {
        ActivityController<MainActivity> main = AndroidHost.launchMain();
        ((EditText) main.get().findViewById(R.id.tweet_contents)).setText("[song] by [artist]");
        ((CheckBox) main.get().findViewById(R.id.cb_location)).setChecked(true);
        // Read before the restart so the test can show the first-launch time is kept, not set
        // anew.
        long firstTime = main.get().getStoredInitTime();
        // A full teardown makes the new activity read everything back from storage rather than
        // from memory.
        main.pause().stop().destroy();
        MainActivity again = AndroidHost.launchMain().get();
        assertEquals("[song] by [artist]", ((TextView) again.findViewById(R.id.tweet_contents)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_location)).isChecked());
        assertEquals(firstTime, again.getStoredInitTime());
    }

    @Test
    public void rateAndAbout() {
        MainActivity m = AndroidHost.launchMain().get();
        shadowOf(m).clickMenuItem(R.id.menu_rate);
        Intent rate = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens an ACTION_VIEW intent for the app's store page, addressed by its package
        // name.
        assertEquals("market://details?id=net.calrinor.tweetmymusic", rate.getDataString());
        shadowOf(m).clickMenuItem(R.id.menu_about);
        Intent about = shadowOf(m).getNextStartedActivity();
        // The captured intent starts AboutActivity, which is then checked for the about text it
        // shows.
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(AndroidHost.shownTexts(a).contains(a.getString(R.string.about_text)));
    }
}
