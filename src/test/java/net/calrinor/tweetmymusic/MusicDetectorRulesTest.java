/*
 * Robolectric tests of MusicDetectorService and its broadcast receiver. They check how intent
 * extras become a Track and which broadcast actions are registered for a player package. They also
 * check how the tweet filter, tweet limit, duplicate and session handling, and the template check
 * decide what is posted. TwitterStandIn is started before each test. Sharing tests sign in through
 * the main screen, start broadcasting on the bound service and run AsyncTasks inline, then read
 * back the tweets posted under a screen name.
 */
package net.calrinor.tweetmymusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.calrinor.tweetmymusic.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class MusicDetectorRulesTest {

    /**
     * Built fresh in createService, then replaced by the bound service in startSharing, so the
     * helpers below act on whichever service the test is using.
     */
    private MusicDetectorService service;
    private MusicDetectorService.MusicDetectorBroadcast receiver;

    @Before
    public void createService() throws Exception {
        TwitterStandIn.start();
        service = org.robolectric.Robolectric.buildService(MusicDetectorService.class).create().get();
        // The receiver is an inner class, so it needs the service instance to be created.
        receiver = service.new MusicDetectorBroadcast();
    }

    private static Bundle extras(String artist, String track) {
        Bundle extras = new Bundle();
        extras.putString("artist", artist);
        extras.putString("track", track);
        return extras;
    }

    private MusicDetectorService.Track parse(Bundle extras) {
        MusicDetectorService.Track track = new MusicDetectorService.Track();
        // parseTrack fills the given Track in place, or throws IllegalArgumentException when no
        // usable artist or title is found.
        receiver.parseTrack(RuntimeEnvironment.getApplication(), track, extras);
        return track;
    }

    @Test
    public void parseTrackRefusesTracksWithoutData() {
        // "<unknown>" and "" both count as missing, as does a Bundle with neither key; each of the
        // five cases must throw.
        Bundle[] empty = { extras("<unknown>", "<unknown>"), extras("", ""), extras("", "<unknown>"),
                extras("<unknown>", ""), new Bundle() };
        for (Bundle extras : empty) {
            assertThrows(IllegalArgumentException.class, () -> parse(extras));
        }
    }

    @Test
    public void parseTrackKeepsTheKnownHalfAndReadsIds() {
        // When one half is known, the missing half becomes "" and underscores in the known half
        // turn into spaces, so "Blue_Sky" reads "Blue Sky".
        MusicDetectorService.Track noArtist = parse(extras("<unknown>", "Blue_Sky"));
        assertEquals("", noArtist.artist);
        assertEquals("Blue Sky", noArtist.song);
        MusicDetectorService.Track noSong = parse(extras("Ana_Lee", ""));
        assertEquals("Ana Lee", noSong.artist);
        assertEquals("", noSong.song);
        Bundle ids = new Bundle();
        // No id gives -1. An int id is read as is, and a String id is parsed: putString replaces
        // the int under "id", so the answer is 6.
        assertEquals(-1, receiver.getAudioId(ids));
        ids.putInt("id", 5);
        assertEquals(5, receiver.getAudioId(ids));
        ids.putString("id", "6");
        assertEquals(6, receiver.getAudioId(ids));
        // With the provider registered under the "media" authority, a long id of 3 makes
        // parseTrack take the title from the MediaStore row ("Rain") instead of the "ignored"
        // extras.
        ShadowContentResolver.registerProviderInternal("media", new SharingJobsTest.MediaStoreRow("Bo", "Rain", "Wet"));
        Bundle stored = extras("ignored", "ignored");
        stored.putLong("id", 3);
        assertEquals("Rain", parse(stored).song);
    }

    @Test
    public void receiverFollowsThePlayerUnderItsBroadcastName() {
        // For this package name the receiver listens on com.android.music actions; other players
        // use their own package name as the prefix.
        service.startBroadcast("com.google.android.music", 0, 0, "[artist] [song]", false, null);
        assertTrue(listensTo("com.android.music.metachanged") && listensTo("com.android.music.playstatechanged"));
        service.changeApp("org.example.other");
        // changeApp registers the new player's actions and drops the old ones.
        assertTrue(listensTo("org.example.other.metachanged") && !listensTo("com.android.music.metachanged"));
    }

    private static boolean listensTo(String action) {
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(action)) {
                return true;
            }
        }
        return false;
    }

    /** Signs in through the app and starts sharing on the bound service, with tweets sent at once. */
    private ActivityController<MainActivity> startSharing(String screenName, int filtre, int limit) throws Exception {
        ActivityController<MainActivity> main = AndroidHost.launchMain();
        AndroidHost.signIn(main, screenName);
        service = AndroidHost.service();
        service.startBroadcast("org.example.player", filtre, limit, "[artist]: [song] [album]", false,
                ((TweetMyMusic) RuntimeEnvironment.getApplication()).getTwitter());
        // Background tasks then run at once on the calling thread, so a tweet is posted before
        // updateTwitterStatus returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return main;
    }

    private List<String> tweet(String screenName, String... artistSongAlbum) {
        // Arguments come in artist, song, album triples; a count that is not a multiple of three
        // runs past the end of the array.
        for (int i = 0; i < artistSongAlbum.length; i += 3) {
            MusicDetectorService.Track track = new MusicDetectorService.Track();
            track.artist = artistSongAlbum[i];
            track.song = artistSongAlbum[i + 1];
            track.album = artistSongAlbum[i + 2];
            service.updateTwitterStatus(track, 0);
            // Runs what the service posted to the main thread, such as toasts and UI updates,
            // before the next track.
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> texts = new ArrayList<String>();
        // Returns every tweet posted so far under the screen name, including tweets from earlier
        // in the test, not only those from this call.
        for (TwitterStandIn.Tweet tweet : TwitterStandIn.user(screenName).tweets) {
            texts.add(tweet.text);
        }
        return texts;
    }

    @Test
    public void newArtistFilterSkipsTheSameArtist() throws Exception {
        startSharing("filter1", 1, 0);
        // Filter 1 skips a track by the same artist as the last one: "A s2" is dropped and "B s3"
        // is posted. Each text follows the template "[artist]: [song] [album]".
        assertEquals(List.of("A: s1 x", "B: s3 x"), tweet("filter1", "A", "s1", "x", "A", "s2", "y", "B", "s3", "x"));
    }

    @Test
    public void newAlbumFilterSkipsTheSameAlbumUnlessEmpty() throws Exception {
        startSharing("filter2", 2, 0);
        // Filter 2 skips a track from the same album as the last one ("B s2" after "A s1", both on
        // X). An empty album never counts as the same, so D and E are both posted, each ending in
        // the space before the empty [album].
        assertEquals(List.of("A: s1 X", "C: s3 Y", "D: s4 ", "E: s5 "),
                tweet("filter2", "A", "s1", "X", "B", "s2", "X", "C", "s3", "Y", "D", "s4", "", "E", "s5", ""));
    }

    @Test
    public void manualFilterTweetsNothingByItself() throws Exception {
        // Filter 3 posts nothing from updateTwitterStatus; only manualTweet posts.
        startSharing("filter3", 3, 0);
        tweet("filter3", "A", "s1", "x");
        assertTrue(TwitterStandIn.user("filter3").tweets.isEmpty());
    }

    @Test
    public void eachTrackIdIsTweetedOnce() throws Exception {
        startSharing("once", 3, 0);
        // Feeds playstatechanged intents straight into onReceive. Ids 7, 7, 8 with a manual tweet
        // after each give only two tweets, because the repeated id 7 is not posted again. The
        // final tweet("once") call adds no tracks and only reads back the tweets.
        MusicDetectorService.MusicDetectorBroadcast player = service.new MusicDetectorBroadcast();
        for (long id : new long[] { 7, 7, 8 }) {
            Bundle extras = extras("A", "s" + id);
            extras.putLong("id", id);
            extras.putBoolean("playing", true);
            player.onReceive(service, new android.content.Intent("org.example.player.playstatechanged").putExtras(extras));
            service.manualTweet();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("A: s7 ", "A: s8 "), tweet("once"));
    }

    @Test
    public void songChangesOfAPlayerWithoutIdsAreTweeted() throws Exception {
        startSharing("noid", 0, 0);
        // These intents carry no id; a playing state followed by a metadata change to another song
        // yields two tweets once the looper delivers the broadcasts.
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent("org.example.player.playstatechanged")
                .putExtras(extras("A", "s1")).putExtra("playing", true));
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent("org.example.player.metachanged")
                .putExtras(extras("A", "s2")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("A: s1 ", "A: s2 "), tweet("noid"));
    }

    @Test
    public void tweetLimitSavesTheCountAndStops() throws Exception {
        ActivityController<MainActivity> main = startSharing("limit", 0, 2);
        main.pause().stop(); // the player is in front
        tweet("limit", "A", "s1", "x", "B", "s2", "y");
        // With a limit of 2, the second tweet stops the service.
        assertFalse(service.isRunning());
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Two tweets over one day give the average of 2.0 a day.
        String stats = "You have tweeted 2 songs in 1 days (2.0 a day)";
        assertEquals(stats, ((TextView) main.get().findViewById(R.id.twitter_info)).getText().toString());
        main.pause().stop().destroy();
        // A fresh launch shows the same line, so the count was saved and not just kept in memory.
        main = AndroidHost.launchMain();
        assertEquals(stats, ((TextView) main.get().findViewById(R.id.twitter_info)).getText().toString());
    }

    @Test
    public void refusedTweetsShowTheirToasts() throws Exception {
        startSharing("dup", 0, 0);
        // The second, identical track is refused with the duplicate toast and does not raise the
        // shared count.
        tweet("dup", "A", "s1", "x", "A", "s1", "x");
        assertEquals("Tweet duplicated!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, service.getNumberSongsShared());
        // Stores a different token under "token" in the "cucut" preferences, calls the
        // application's onCreate again and restarts broadcasting with what getTwitter now returns;
        // the next tweet then fails with the expired-session toast.
        RuntimeEnvironment.getApplication().getSharedPreferences("cucut", 0).edit().putString("token", "7-never-issued").commit();
        ((TweetMyMusic) RuntimeEnvironment.getApplication()).onCreate();
        service.stopBroadcast();
        service.startBroadcast("org.example.player", 0, 0, "[artist] [song]", false,
                ((TweetMyMusic) RuntimeEnvironment.getApplication()).getTwitter());
        tweet("dup", "B", "s2", "x");
        assertEquals("Your session has expired, please sign in again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void templateCheckRevertsInvalidAndPushesValidToTheService() throws Exception {
        ActivityController<MainActivity> main = startSharing("template", 0, 0);
        EditText template = (EditText) main.get().findViewById(R.id.tweet_contents);
        // "[song]" lacks [artist], so on pause the template is refused with a toast and reset to
        // the default.
        template.setText("[song]");
        main.pause();
        assertEquals("Invalid tweet contents: artist and song are mandatory", ShadowToast.getTextOfLatestToast());
        assertEquals(main.get().getDefaultTweetContents(), template.getText().toString());
        main.resume();
        // A valid template is accepted on pause and passed to the running service, so the next
        // tweet uses it ("s1 by A") rather than the template startSharing gave.
        template.setText("[song] by [artist]");
        main.pause();
        assertEquals(List.of("s1 by A"), tweet("template", "A", "s1", "x"));
    }
}
