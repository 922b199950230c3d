/*
 * Watches one music player's metachanged and playstatechanged broadcasts, builds a Track from the
 * broadcast extras or the media store, and starts an UpdateTwitterStatus task to tweet it when a
 * new song is playing. A bound client calls startBroadcast to set the options, register the
 * receiver and go foreground, and stopBroadcast to undo that; changeApp and updateOptions adjust a
 * running session. The receiver, the postUpdate callback and the notification methods share
 * lastSongID, isPlaying, isChanged, currentTrack, lastTrack and trackList, whose size is both the
 * shared-song count and what the tweet limit is checked against. Location updates, when enabled,
 * only refresh lastLocation, which each new tweet task receives.
 */
package net.calrinor.tweetmymusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import net.calrinor.tweetmymusic.constants.TweetConstants;
import net.calrinor.tweetmymusic.twitter.UpdateTwitterStatus;

import twitter4j.Twitter;

public class MusicDetectorService extends Service implements UpdateTwitterStatus.IUpdateTwitterStatus, TweetConstants, LocationListener {
    private NotificationManager mNM;
    private NotificationCompat.Builder mNotifyBuilder;
    /**
     * True when a song change was seen but not tweeted (player paused or song already shared), so
     * the next playstatechanged with playing true can tweet it.
     */
    private boolean isChanged;
    /**
     * Id from the latest parsed broadcast; -1 means the player sent no usable id, and such tracks
     * are told apart by title and artist instead.
     */
    private long lastSongID;
    private boolean isPlaying;
    /**
     * Ids added by postUpdate, one per call; negative ids are added too but never count as already
     * played.
     */
    private ArrayList<Long> trackList;
    private String musicPackage;
    private Twitter twitter;
    private boolean isRunning = false;
    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new MusicBinder();
    /**
     * 1 skips a track by the same artist as lastTrack, 2 skips one from the same non-empty album,
     * 3 blocks every automatic tweet, any other value lets all tracks through.
     */
    private int optionFiltre;
    /**
     * Tweet count at which postUpdate stops the session; 0 or less means no limit.
     */
    private int optionLimit;
    private String optionTweetContents;
    private boolean optionLocation;
    /**
     * Set only by postUpdate, so it is null until the first tweet of a session; the filter and
     * updateNotification read it.
     */
    private Track lastTrack;
    /**
     * Cleared on each startBroadcast and handed out through getStopMsg.
     */
    private String stopMsg;
    private Location lastLocation;
    private LocationManager mlocManager;

    /**
     * Class for clients to access.
     */
    public class MusicBinder extends Binder {
        MusicDetectorService getService() {
            return MusicDetectorService.this;
        }
    }

    class MusicDetectorBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Snapshot taken before parseTrack overwrites lastSongID and currentTrack, so the old
            // and new song can be compared afterwards.
            long previousSongID = lastSongID;
            Track previousTrack = currentTrack;
            if(action==null) {
                Log.w("MusicforTwitter", "Action null");
            } else {
                Bundle extras = intent.getExtras();
                if(extras == null) {
                    extras = Bundle.EMPTY;
                }
                // currentTrack is replaced before parsing; if parsing throws, the broadcast is
                // dropped and play state is left as it was.
                currentTrack = new Track();
                try {
                    parseTrack(context, currentTrack, extras);
                } catch (IllegalArgumentException e) {
                    Log.e("Musicfortwitter", "Error: " + e.getMessage());
                    return;
                }
                if(action.contains("metachanged")) {
                    // With no id (-1) from the player, a new title or artist is a new song
                    if(lastSongID != previousSongID || (lastSongID < 0 && (previousTrack == null
                            || !TextUtils.equals(previousTrack.song, currentTrack.song)
                            || !TextUtils.equals(previousTrack.artist, currentTrack.artist)))) {
                        // Example: metachanged for id 42 while paused sets isChanged; a later
                        // playstatechanged with playing true then tweets 42 unless it is already
                        // in trackList. The 5000 is the delay argument given to the tweet task;
                        // manualTweet passes 250.
                        if(isPlaying && !isAlreadyPlayed(lastSongID) ) {
                            isChanged = false;
                            updateTwitterStatus(currentTrack, 5000);
                        } else {
                            isChanged = true;
                        }
                    }
                } else if(action.contains("playstatechanged")) {
                    if(extras.containsKey("playing")) { // Maybe some apps only will send us the "metachanged" intent
                        isPlaying = extras.getBoolean("playing");
                    } else {
                        // Some players send the play state under "isPlaying" instead
                         isPlaying = extras.getBoolean("isPlaying");
                    }
                    // Only a pending change is tweeted here, so a pause and resume of the same
                    // song does not tweet again.
                    if(isPlaying && isChanged && !isAlreadyPlayed(lastSongID)) {
                        isChanged = false;
                        updateTwitterStatus(currentTrack, 5000);
                    }
                }
            }
        }

        /**
         * @param context The context
         * @param mTrack The parsed metadata is stored here.
         * @param extras The extras collected from the intent
         * @throws IllegalArgumentException if parsing failed, and we shouldn't continue.
         */
        void parseTrack(Context context, Track mTrack, Bundle extras) throws IllegalArgumentException {
            // Also sets lastSongID, which onReceive compares against its snapshot; this happens
            // before any exception below can be thrown.
            final long audioid = getAudioId(extras);

            lastSongID = audioid;
            mTrack.id = audioid;

            // Only positive ids are looked up in the media store; 0 and -1 fall back to the
            // broadcast extras.
            if (shouldFetchFromMediaStore(context, audioid)) {
                // if player uses media database, read mTrack from there
                readTrackFromMediaStore(context, mTrack, audioid, extras);
            } else {
                // else read all track metadata from stock intent parameters
                readTrackFromBundleData(mTrack, extras);
            }

            // This means we have neither information
            if(mTrack.song.contentEquals("<unknown>") && mTrack.artist.contentEquals("<unknown>")) {
                // Each of these four branches rejects a track where both title and artist are
                // "<unknown>", empty, or one of each; a NumberFormatException from getAudioId is
                // also an IllegalArgumentException, so a non-numeric string id drops the broadcast
                // the same way.
                throw new IllegalArgumentException("No arguments with data");
            } else if(TextUtils.isEmpty(mTrack.song) && TextUtils.isEmpty(mTrack.artist)) {
                throw new IllegalArgumentException("No arguments with data");
            // If the other component has unknown
            // values (because is the other value who is being used)
            } else if(mTrack.song.contentEquals("<unknown>") && TextUtils.isEmpty(mTrack.artist)) {
                throw new IllegalArgumentException("No arguments with data");
            } else if(TextUtils.isEmpty(mTrack.song) && mTrack.artist.contentEquals("<unknown>")) {
                throw new IllegalArgumentException("No arguments with data");
            } else if(mTrack.artist.contentEquals("<unknown>") || TextUtils.isEmpty(mTrack.artist)) {
                // When exactly one field is missing it becomes empty and underscores in the other
                // turn into spaces, e.g. song "My_Song" with artist "<unknown>" gives song "My
                // Song" and artist "".
                mTrack.artist = "";
                mTrack.song = mTrack.song.replace('_', ' ');
            } else if(mTrack.song.contentEquals("<unknown>") || TextUtils.isEmpty(mTrack.song)) {
                mTrack.song = "";
                mTrack.artist = mTrack.artist.replace('_', ' ');
            }
        }

        /**
         * Accepts the "id" extra as Long, Integer or numeric String; null, unsupported types or a
         * failing Bundle read yield -1.
         */
        long getAudioId(Bundle b) {
            final Object idObject;
            long audioidLocal = -1;
            try {
                idObject = b.get("id");
            } catch (Exception e) {
                Log.e("MusicforTwitter", "Error in bundle type");
                return audioidLocal;
            }
            if (idObject != null) {
                if (idObject instanceof Long) {
                    audioidLocal = (Long) idObject;
                } else if (idObject instanceof Integer) {
                    audioidLocal = ((Integer) idObject).intValue();
                } else if (idObject instanceof String) {
                    audioidLocal = Long.valueOf((String) idObject);
                } else {
                    Log.w("MusicforTwitter", "Got unsupported idBundle type: " + idObject.getClass());
                }
            }
            return audioidLocal;
        }

        boolean shouldFetchFromMediaStore(Context context, long audioid) {
            return (audioid > 0);
        }

        /**
         * Read mTrack metadata from the media database, starting from the audioid.
         */
        void readTrackFromMediaStore(Context context, Track mTrack, final long audioid, Bundle extras) {
            // Looks up one row by the id's content URI. A null cursor throws and drops the
            // broadcast; an empty cursor falls back to the bundle extras. The finally block closes
            // the cursor on both paths.
            final String[] cols = new String[]{
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TRACK
            };

            final ContentResolver resolver = context.getContentResolver();
            final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioid);

            Cursor cursor = resolver.query(uri, cols, null, null, null);

            if (cursor == null) {
                throw new IllegalArgumentException("could not open cursor to media in media store");
            }
            try {
                if (!cursor.moveToFirst()) {
                    readTrackFromBundleData(mTrack, extras);
                    return;
                }

                mTrack.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                mTrack.song = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                mTrack.album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            } finally {
                cursor.close();
            }
        }

        /**
         * Read mTrack metadata from the media intent parameters.
         */
        void readTrackFromBundleData(Track mTrack, Bundle extras) {
            // Reads the "artist", "album" and "track" extras; it throws only when both artist and
            // track are absent, and any other missing value becomes "".
            final CharSequence artistSequence = extras.getCharSequence("artist");
            final CharSequence albumSequence = extras.getCharSequence("album");
            final CharSequence trackSequence = extras.getCharSequence("track");

            if (artistSequence == null && trackSequence == null) {
                throw new IllegalArgumentException("null track values");
            }

            final String artist = artistSequence == null ? "" : artistSequence.toString();
            final String song = trackSequence == null ? "" : trackSequence.toString();
            final String album = albumSequence == null ? "" : albumSequence.toString();

            mTrack.artist = artist;
            mTrack.album = album;
            mTrack.song = song;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is created once and reused by every start and changeApp registration.
        musicBroadcast = new MusicDetectorBroadcast();
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mlocManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        trackList = new ArrayList<Long>();
        lastSongID = -1;
        isPlaying = false;
        isChanged = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Resets all per-session state, including trackList and lastTrack, so counts and filters start
     * fresh. The options are stored before start(), which reads musicPackage, and the notification
     * shows "0" as the initial shared count and cannot be cleared by the user.
     */
    public void startBroadcast(String packagename, int savedFiltre, int saveTweetLimit, String saveTweetContents, boolean savedLocation,
                               Twitter twit) {
        isRunning = true;
        musicPackage = packagename;
        twitter = twit;
        lastSongID = -1;
        isPlaying = false;
        isChanged = true;
        trackList.clear();
        lastTrack = null;
        stopMsg = "";
        optionFiltre = savedFiltre;
        optionLimit = saveTweetLimit;
        optionTweetContents = saveTweetContents;
        optionLocation = savedLocation;
        if(optionLocation) {
            setUpLocationListener();
        }
        start();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        this.mNotifyBuilder = new NotificationCompat.Builder(this);
           this.mNotifyBuilder.setContentText(getString(R.string.i_m_sharing_your_music_in_twitter));
           this.mNotifyBuilder.setTicker(getString(R.string.turning_on));
           this.mNotifyBuilder.setContentTitle(getString(R.string.app_name));
           this.mNotifyBuilder.setSmallIcon(R.drawable.ic_logo_notification);

           this.mNotifyBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_twitter_notification));

           this.mNotifyBuilder.setContentInfo("0");
           this.mNotifyBuilder.setContentIntent(pendingIntent);
           Notification mNotification = mNotifyBuilder.build();
           mNotification.flags |= Notification.FLAG_NO_CLEAR;
           startForeground(NOTIFICATION_ID, mNotification);
    }
    private MusicDetectorBroadcast musicBroadcast;
    /**
     * Rewrites some package names before building action names and stores the result in
     * musicPackage, e.g. "com.rdio.android.ui" becomes "com.rdio.android", so the receiver listens
     * for "com.rdio.android.metachanged" and "com.rdio.android.playstatechanged".
     */
    private void start() {
        IntentFilter ifilter = new IntentFilter();
        if(musicPackage.contentEquals(DEFAULT_GOOGLE_PLAY_MUSIC))
            musicPackage = musicPackage.replace(".google", "");
        if(musicPackage.contentEquals("com.rdio.android.ui"))
            musicPackage = musicPackage.replace(".ui", "");
        ifilter.addAction(musicPackage + ".metachanged");
        ifilter.addAction(musicPackage + ".playstatechanged");
        registerReceiver(musicBroadcast, ifilter);
    }

    /**
     * The isRunning guard makes a second call harmless; location removal runs regardless and
     * depends only on optionLocation.
     */
    public void stopBroadcast() {
        setDownLocationListener();
        if(isRunning) {
            unregisterReceiver(musicBroadcast);
            stopForeground(true);
        }
        isRunning = false;
    }

    /**
     * Only the network provider is used; if it is disabled no updates arrive and lastLocation
     * stays null, which is what new tweet tasks receive.
     */
    private void setUpLocationListener() {
        lastLocation = null;
        if( mlocManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
             mlocManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, MIN_TIME_LOCATION, MIN_DISTANCE_LOCATION, this );
        }
    }

    private void setDownLocationListener() {
        if(optionLocation) {
            // Remove the listener you previously added
             mlocManager.removeUpdates(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setDownLocationListener();
        // stopBroadcast calls setDownLocationListener again; removing the same listener twice only
        // repeats the removal.
        stopBroadcast();
    }

    public boolean isRunning() {
        return isRunning;
    }

    public String getStopMsg() {
        return stopMsg;
    }

    public int getNumberSongsShared() {
        return trackList.size();
    }

    /**
     * Deduplication works only by id, so tracks without an id (-1) can be tweeted repeatedly.
     */
    boolean isAlreadyPlayed(long id){
        if(id<0) return false;
        return (trackList.contains(id));
    }
    void addTrack(long id) {
        this.trackList.add(id);
    }
    /**
     * The notification title follows every detected song, even one the filter then rejects.
     */
    void updateTwitterStatus(Track t, long retrasar) {
        updateNotificationOnlyTitle();
        if (isTrackValid(t)) {
            doTweetStatus(t, retrasar);
        }
    }

    /**
     * An unfinished earlier task is cancelled before the new one starts, so two quick song changes
     * within the delay leave only the later tweet pending.
     */
    void doTweetStatus(Track t, long retrasar) {
        if (updateAsyncTask == null) {
            executeNewTweet(t, retrasar);
        } else {
            if (updateAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
                updateAsyncTask.cancel(true);
            executeNewTweet(t, retrasar);
        }
    }

    /**
     * Example with optionFiltre 2: last album "X" and new album "X" gives false; if either album
     * is empty it stays true. With no lastTrack only filter 3 rejects.
     */
    private boolean isTrackValid(Track mTrack) {
        boolean isValid = true;
        if (lastTrack != null) {
            if (optionFiltre == 1) {
                if (lastTrack.artist.contentEquals(mTrack.artist))
                    isValid = false;
            } else if (optionFiltre == 2) {
                if(lastTrack.album.length() != 0 && mTrack.album.length() != 0)
                    if (lastTrack.album.contentEquals(mTrack.album))
                        isValid = false;
            } else if (optionFiltre == 3) {
                isValid = false;
            }
        } else {
            if (optionFiltre == 3) {
                isValid = false;
            }
        }
        return isValid;
    }

    private UpdateTwitterStatus updateAsyncTask;

    /**
     * The service is passed as the task's IUpdateTwitterStatus, whose postUpdate records the
     * tweet; the tweet text is built at start time from the current template.
     */
    void executeNewTweet(Track track, long retrasar) {
        updateAsyncTask = new UpdateTwitterStatus(this, getApplicationContext(), twitter, track, lastLocation,
                optionLocation, retrasar);
        updateAsyncTask.execute(this.parseTweet(track));

    }
    /**
     * Placeholders are localized strings from resources, and replace changes every occurrence; an
     * album placeholder with a null or empty album is removed rather than left in the text.
     */
    private String parseTweet(Track mTrack)
    {
        String newTweet = optionTweetContents.replace(getString(R.string.artist), mTrack.artist);
        newTweet = newTweet.replace(getString(R.string.song), mTrack.song);
        if(newTweet.contains(getString(R.string.album))) {
            if(mTrack.album != null && mTrack.album.length()>0)
                newTweet = newTweet.replace(getString(R.string.album), mTrack.album);
            else
                newTweet = newTweet.replace(getString(R.string.album), "");
        }
        return newTweet;
    }
    /**
     * Shows the last tweeted song and the shared count from trackList; it reads lastTrack, so it
     * is only reached after postUpdate has set it.
     */
    void updateNotification() {
           if(isRunning) {
                mNotifyBuilder.setTicker(getString(R.string.sharing) + " " + lastTrack.song);
                mNotifyBuilder.setContentTitle(lastTrack.song);
                mNotifyBuilder.setContentText(getString(R.string.i_m_sharing_your_music_in_twitter));
                   mNotifyBuilder.setContentInfo(String.valueOf(trackList.size()));

                   mNM.notify(NOTIFICATION_ID, mNotifyBuilder.build());
           }
    }

    /**
     * Changes only ticker, title and text, so the shared count stays as updateNotification last
     * set it.
     */
    void updateNotificationOnlyTitle() {
           if(currentTrack != null && currentTrack.song != null && isRunning) {
                mNotifyBuilder.setTicker(getString(R.string.playing) + " " + currentTrack.song);
                mNotifyBuilder.setContentTitle(currentTrack.song);
                mNotifyBuilder.setContentText(getString(R.string.i_m_sharing_your_music_in_twitter));

                   mNM.notify(NOTIFICATION_ID, mNotifyBuilder.build());
           }
    }

    @Override
    public void postUpdate(Track t) {
        addTrack(t.id);
        lastTrack = t;
        if(optionLimit>0 && trackList.size() >= optionLimit) {
            saveTweetCount(trackList.size());
            stopBroadcast();
        } else {
            updateNotification();
        }
    }

    /**
     * Adds to the running total kept in preferences rather than overwriting it; commit writes
     * before returning.
     */
    private void saveTweetCount(int trackListSize) {
        SharedPreferences mPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREFS_USER_TWEET_COUNT, mPreferences.getInt(PREFS_USER_TWEET_COUNT, 0) + trackListSize);
        editor.commit();
    }


    /**
     * Must run only while the receiver is registered, since unregisterReceiver throws for one that
     * is not. trackList and lastSongID are kept, so ids already shared still count as played.
     */
    public void changeApp(String packageName) {
        unregisterReceiver(musicBroadcast);
        musicPackage = packageName;
        isPlaying = false;
        isChanged = true;
        start();
    }

    /**
     * The listener changes only when the location option flips; optionLocation is assigned last
     * because setDownLocationListener checks the old value.
     */
    public void updateOptions(int savedFiltre, int savedTweetLimit, String savedTweetContents, boolean savedLocation) {
        optionFiltre = savedFiltre;
        optionLimit = savedTweetLimit;
        optionTweetContents = savedTweetContents;
        if(!optionLocation && savedLocation) { // if active location and wasn't active, set up
            setUpLocationListener();
        } else if (optionLocation && !savedLocation) { // if desactive location and was active, set down
            setDownLocationListener();
        }
        optionLocation = savedLocation;
    }
    /**
     * Plain holder filled by parseTrack; id is -1 when the player sent none.
     */
    public static class Track {
        long id;
        String artist;
        String song;
        String album;
    }

    private Track currentTrack;
    @Override
    public void onLocationChanged(Location currentLoc) {
        lastLocation = currentLoc;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Unlike automatic tweets it skips the filter and the notification update, and uses the
     * shorter 250 delay; it needs a current track that is playing and not yet shared.
     */
    public void manualTweet() {
        if(currentTrack != null && isPlaying && !isAlreadyPlayed(lastSongID)) {
            Toast.makeText(this, R.string.sending_tweet_, Toast.LENGTH_SHORT).show();
            doTweetStatus(currentTrack, 250);
        }
    }
}
