package net.calrinor.tweetmymusic;

import static org.junit.Assert.*;

import net.calrinor.tweetmymusic.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithPanelsAndSlidingMenu() {
        ActivityController<MainActivity> main = AndroidHost.launchMain();
        System.out.println(AndroidHost.shownTexts(main.get()));
        MainActivity m = main.get();
        assertNotNull(m.getSupportFragmentManager().findFragmentById(R.id.fragment_twitter));
        assertNotNull(m.getSupportFragmentManager().findFragmentByTag("settings"));
    }
}
