/*
 * Robolectric tests of the sharing flows as a user meets them. They cover choosing a player from
 * AplicationsListActivity and launching it, using the buttons and menu when the service cannot be
 * bound, starting and stopping sharing with location, tweeting by hand, and the template-editing
 * buttons. Before each test, TwitterStandIn is started and a package with a launcher activity is
 * installed in the shadow package manager, so it can be listed and launched. launchWithPlayer
 * stores that package as the chosen player before the main screen opens. MediaStoreRow answers the
 * MediaStore audio lookups by track id.
 */
package net.calrinor.tweetmymusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.calrinor.tweetmymusic.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {

    /**
     * Package name of the player installed before every test.
     */
    private static final String PLAYER = "org.example.player";
    private ActivityController<MainActivity> main;

    @Before
    public void installPlayer() throws Exception {
        TwitterStandIn.start();
        installPackage(PLAYER, "Example Player");
        // The launcher component and its MAIN/LAUNCHER filter make the package resolvable as a
        // launchable app, which launchThePlayer depends on.
        ComponentName launcher = new ComponentName(PLAYER, PLAYER + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Returns the PackageInfo so a caller can change its flags and install it again, as
     * chooseThePlayer does.
     */
    private static PackageInfo installPackage(String name, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // This label is what the list row and player_name show, for example "Example Player".
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    private void launchWithPlayer() {
        // Written before launching so the main screen starts with this package already chosen.
        RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", 0).edit().putString("packagename", PLAYER).commit();
        main = AndroidHost.launchMain();
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    @Test
    public void chooseThePlayer() {
        PackageInfo updatedSystemApp = installPackage("org.example.zplayer", "a player");
        // A system app with the updated flag is still listed; the test expects it in row 0.
        updatedSystemApp.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(updatedSystemApp);
        main = AndroidHost.launchMain();
        main.get().findViewById(R.id.player_name).performClick();
        Intent request = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<AplicationsListActivity> list = Robolectric.buildActivity(AplicationsListActivity.class, request).setup();
        ListView rows = list.get().getListView();
        // The list is filled asynchronously, so the test waits until the adapter is set.
        AndroidHost.waitFor(() -> rows.getAdapter() != null);
        assertEquals("org.example.zplayer", ((PackageInfo) rows.getAdapter().getItem(0)).packageName);
        int player = -1;
        // Finds the installed player's row by package name; apart from row 0, the test fixes no
        // order.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (PLAYER.equals(((PackageInfo) rows.getAdapter().getItem(i)).packageName)) {
                player = i;
            }
        }
        assertEquals("Example Player", ((TextView) rows.getAdapter().getView(player, null, rows).findViewById(R.id.app_name)).getText());
        // Clicking a row sets RESULT_OK with a result intent, which is then passed to the main
        // activity by hand through receiveResult.
        shadowOf(rows).performItemClick(player);
        assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(list.get()).getResultIntent());
        assertEquals("Example Player", text(R.id.player_name));

        ActivityController<AplicationsListActivity> cancelled = Robolectric.buildActivity(AplicationsListActivity.class, request).setup();
        // Pressing home (up) leaves the list cancelled.
        shadowOf(cancelled.get()).clickMenuItem(android.R.id.home);
        assertTrue(cancelled.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled.get()).getResultCode());
    }

    @Test
    public void emptyPlayerListSaysSo() {
        for (PackageInfo installed : RuntimeEnvironment.getApplication().getPackageManager().getInstalledPackages(0)) {
            installed.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM; // not updated: left out
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        }
        // Every package is now a system app without the updated flag, so the list ends empty and
        // shows list_empty.
        AplicationsListActivity list = Robolectric.buildActivity(AplicationsListActivity.class).setup().get();
        AndroidHost.waitFor(() -> list.getListAdapter() != null);
        assertTrue(list.findViewById(R.id.list_empty).isShown());
    }

    @Test
    public void launchThePlayer() {
        launchWithPlayer();
        // The player is started with FLAG_ACTIVITY_CLEAR_TOP, and because sharing has not started,
        // the reminder toast follows.
        main.get().findViewById(R.id.bt_launch).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PLAYER, started.getComponent().getPackageName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("Press Start before", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsAndMenuBeforeTheServiceIsBound() throws Exception {
        launchWithPlayer();
        AndroidHost.signIn(main, "fay");
        main.pause().stop().destroy();
        // The service is made unbindable after signing in, so the new activity has no service.
        // Each button and menu item must then still work: launching starts the player, and signing
        // out clears the login.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicDetectorService.class));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.bt_on).performClick();
        main.get().findViewById(R.id.bt_off).performClick();
        main.get().findViewById(R.id.bt_launch).performClick();
        assertEquals(PLAYER, shadowOf(main.get()).getNextStartedActivity().getComponent().getPackageName());
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        main.get().onBackPressed();
        shadowOf(main.get()).clickMenuItem(R.id.menu_signout);
        assertFalse(main.get().isLogged());
        assertEquals("Sign in to Twitter", text(R.id.twitter_welcome));
    }

    @Test
    public void shareWhatPlaysWithLocationThenStop() throws Exception {
        launchWithPlayer();
        main.get().findViewById(R.id.bt_on).performClick();
        // Starting without signing in only shows a toast.
        assertEquals("Sign in to Twitter first", ShadowToast.getTextOfLatestToast());
        AndroidHost.signIn(main, "dora");
        // The provider answers the id 7 lookup; the title keeps its underscore in the tweet,
        // unlike titles parsed from extras.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreRow("Ana Lee", "Blue_Sky", "Skies"));
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // With the network provider on and cb_location checked, the simulated 41.5, 2.25 fix is
        // attached to the tweet.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ((CheckBox) main.get().findViewById(R.id.cb_location)).setChecked(true);

        main.get().findViewById(R.id.bt_on).performClick();
        MusicDetectorService service = AndroidHost.service();
        assertTrue(service.isRunning());
        // Sharing runs as a foreground service with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(41.5);
        here.setLongitude(2.25);
        shadowOf(locations).simulateLocation(here);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PLAYER + ".metachanged").putExtra("id", 7L));
        // A metadata change and then a playing state for id 7 produce exactly one tweet.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PLAYER + ".playstatechanged").putExtra("id", 7L).putExtra("playing", true));
        TwitterStandIn.User dora = TwitterStandIn.user("dora");
        AndroidHost.waitFor(() -> service.getNumberSongsShared() == 1);
        // The default template filled with the artist and title from the provider row.
        assertEquals("♪♬ Ana Lee ★ Blue_Sky #NowPlaying ☛ I'm using @ExampleTunesBot", dora.tweets.get(0).text);
        assertEquals(41.5, dora.tweets.get(0).latitude, 1e-6);
        assertEquals(2.25, dora.tweets.get(0).longitude, 1e-6);
        NotificationManager notifications = (NotificationManager) service.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The service's notification shows the shared count as its info text.
        assertEquals("1", shadowOf(notifications).getNotification(1945).extras.getString(Notification.EXTRA_INFO_TEXT));

        main.get().findViewById(R.id.bt_off).performClick();
        assertFalse(service.isRunning());
        // Stopping reports the total shared and updates the statistics line.
        assertEquals("You have shared 1 songs on Twitter", ShadowToast.getTextOfLatestToast());
        assertEquals("You have tweeted 1 songs in 1 days (1.0 a day)", text(R.id.twitter_info));
    }

    @Test
    public void tweetByHandOnlyWithTheManualFilter() throws Exception {
        launchWithPlayer();
        // Tweeting by hand is refused before start and then again while the filter is not manual;
        // it works only after the settings select position 3 and the back press saves them.
        shadowOf(main.get()).clickMenuItem(R.id.menu_tweet);
        assertEquals("Press Start before", ShadowToast.getTextOfLatestToast());
        AndroidHost.signIn(main, "eve");
        main.get().findViewById(R.id.bt_on).performClick();
        shadowOf(main.get()).clickMenuItem(R.id.menu_tweet);
        assertEquals("Only when tweeting by hand is chosen in the settings", ShadowToast.getTextOfLatestToast());
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        ((android.widget.Spinner) main.get().findViewById(R.id.spinner_when_tweet)).setSelection(3);
        main.get().onBackPressed();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PLAYER + ".playstatechanged")
                .putExtra("artist", "Ana").putExtra("track", "Hands").putExtra("playing", true));
        AndroidHost.waitFor(() -> true);
        shadowOf(main.get()).clickMenuItem(R.id.menu_tweet);
        assertEquals("Sending tweet…", ShadowToast.getTextOfLatestToast());
        AndroidHost.waitFor(() -> AndroidHost.service().getNumberSongsShared() == 1);
        assertEquals(1, TwitterStandIn.user("eve").tweets.size());
    }

    @Test
    public void templateButtonsInsertAtTheCursor() {
        main = AndroidHost.launchMain();
        EditText template = (EditText) main.get().findViewById(R.id.tweet_contents);
        template.setText("ab");
        // The cursor sits after "a"; each button inserts at the cursor and moves it past the
        // insert, giving "a[artist]♥b".
        template.setSelection(1);
        main.get().findViewById(R.id.bt_artist).performClick();
        main.get().findViewById(R.id.bt_heart).performClick();
        assertEquals("a[artist]♥b", template.getText().toString());
        // Clear empties the template and Default restores getDefaultTweetContents.
        main.get().findViewById(R.id.bt_clear).performClick();
        assertEquals("", template.getText().toString());
        main.get().findViewById(R.id.bt_default).performClick();
        assertEquals(main.get().getDefaultTweetContents(), template.getText().toString());
    }

    /** The MediaStore's audio table as the host's provider, with one track at every id. */
    static class MediaStoreRow extends ContentProvider {
        private final String[] row;

        MediaStoreRow(String artist, String title, String album) {
            // Values line up with the cursor columns below: artist, title, duration "1000", album,
            // track "1".
            row = new String[] { artist, title, "1000", album, "1" };
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Fails the test unless the lookup is a positive id appended to the external audio
            // URI.
            assertTrue(ContentUris.parseId(uri) > 0);
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri));
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TRACK });
            cursor.addRow(row);
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        /**
         * Only query is used; the write methods do nothing and return null or 0.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
