/*
 * Main screen that links the settings, tweet-content, Twitter-account and player fragments to
 * MusicDetectorService, which does the broadcasting. onCreate loads the player package, filter,
 * tweet limit, tweet contents, location flag, tweet count and start time from shared preferences
 * into fields. These fields are refreshed from the fragments before use and written back on pause
 * or when the sliding menu closes. The service is started and bound in onResume and unbound in
 * onStop. Because binding completes asynchronously, calls to it check musicService for null first.
 * Fragments call the public methods here to start, stop, tweet, pick a player or change options;
 * option changes reach a running service through updateOptions.
 */
package net.calrinor.tweetmymusic;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import net.calrinor.tweetmymusic.constants.TweetConstants;

import twitter4j.Twitter;

public class MainActivity extends SherlockFragmentActivity implements TweetConstants {

    /**
     * Static, and rebuilt from string resources on every onCreate before loadPrefs uses it as the
     * default tweet contents.
     */
    public static String DEFAULT_TWEET_CONTENTS;

    /**
     * Sets musicService when the bind completes and clears it on disconnect. Until then, every
     * service call in this class is skipped.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Relies on the service handing back its MusicBinder from onBind.
            musicService = ((MusicDetectorService.MusicBinder) service).getService();
        }
    };

    private TweetMyMusic app;
    private SlidingMenu optionsMenu;
    private Intent serviceIntent;
    private MusicDetectorService musicService;
    private PackageInfo pInfo;
    /**
     * These four start from the preference defaults in loadPrefs and are overwritten from the
     * fragments by checkSavedOptions and checkOptions.
     */
    private int savedFiltre;
    private int savedTweetLimit;
    private boolean savedLocation;
    private String savedTweetContents;
    private int savedTweetCount = 0;
    /**
     * Zero means no start time has been stored yet; loadPrefs replaces it with the current time.
     */
    private long firstTime = 0;
    private String userName, userAvatarURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        serviceIntent = new Intent(this, MusicDetectorService.class);
        app = ((TweetMyMusic) getApplication());
        // The text contains both the artist and song strings, so it passes the check in
        // checkTweetContents.
        DEFAULT_TWEET_CONTENTS = "\u266a\u266c " + getString(R.string.artist) + " \u2605 "
                + getString(R.string.song) + " " + getString(R.string.nowplaying) + " \u261b "
                + getString(R.string.i_m_using) + " @ExampleTunesBot";
        // The settings fragment is only in the layout when there is no sliding menu
        if (findViewById(R.id.fragment_settings) == null)
            setUpSlidingMenu();
        // Runs after the sliding menu is set up, and loadPackgeInfo needs the player fragment
        // already in the layout.
        loadPrefs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service adds its tweets to the stored count when it reaches the tweet limit.
        savedTweetCount = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt(PREFS_USER_TWEET_COUNT, 0);
        refreshTwitterAccount();
        // Starting before binding lets the service outlive the binding; onStop stops it only when
        // no broadcast is running.
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps options on disk even if the process is later killed.
        savePrefs();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bindService call in onResume.
        if (serviceConnection != null)
            unbindService(serviceConnection);
        // A running broadcast keeps the started service alive while the activity is in the
        // background; an idle one is stopped here.
        if (musicService != null) {
            if (!musicService.isRunning()) {
                stopService(serviceIntent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open sliding menu first; only otherwise does the activity handle back.
        if (optionsMenu != null && optionsMenu.isMenuShowing()) {
            optionsMenu.showContent();
        } else {
            super.onBackPressed();
        }
    }

    private void refreshTwitterAccount() {
        // The fragment may be absent from the current layout, hence the null check.
        TwitterFragment ft = (TwitterFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_twitter);
        if (ft != null)
            ft.refresh();
    }

    /**
     * Pulls the current tweet contents, filter and limit from the fragments into the fields before
     * they reach the service. A missing fragment leaves the loaded value in place. savedLocation
     * is not read here; it changes only through updateMusicServiceLocation.
     */
    private void checkSavedOptions() {
        TweetContentFragment tcf = ((TweetContentFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_tweetcontents));
        if (tcf != null) {
            // Called before reading the contents, as savePrefs does too.
            tcf.checkSavedOptions();
            savedTweetContents = tcf.getCurrentTweetContents();
        }
        SettingsFragment stf = (SettingsFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_settings);
        if (stf != null) {
            savedFiltre = stf.getCurrentFiltre();
            savedTweetLimit = stf.getCurrentLimit();
        }
    }

    public void onClickStart() {
        // Nothing happens before the service is bound, or when no player package is known.
        if (musicService != null && !musicService.isRunning()) {
            if (pInfo != null) {
                if (app.isAuthorized()) {
                    checkSavedOptions();
                    // The service receives the player package name, the refreshed options and the
                    // Twitter instance held by the application.
                    musicService.startBroadcast(pInfo.packageName, savedFiltre, savedTweetLimit,
                            savedTweetContents, savedLocation, app.getTwitter());
                } else {
                    Toast.makeText(this, R.string.sign_in_first, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void onClickStop() {
        if (musicService != null && musicService.isRunning()) {
            // Stopping comes before reading the count, so the number covers the whole session.
            musicService.stopBroadcast();
            int number = musicService.getNumberSongsShared();
            if (number > 0) {
                Toast.makeText(this, getString(R.string.you_have_shared) + number
                        + getString(R.string.songs_on_twitter), Toast.LENGTH_LONG).show();
                // Running total across sessions, stored at once as "tweetcount" beside what the
                // service stored at a tweet limit. The Twitter fragment shows it against firstTime.
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // Example: 10 stored plus 3 shared this session gives 13, which is stored and
                // shown at once.
                savedTweetCount = prefs.getInt(PREFS_USER_TWEET_COUNT, 0) + number;
                prefs.edit().putInt(PREFS_USER_TWEET_COUNT, savedTweetCount).commit();
                TwitterFragment ft = (TwitterFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_twitter);
                if (ft != null)
                    ft.setUpStadistics(getResources(), savedTweetCount, firstTime);
            }
        }
    }

    public void savePrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Without a known player, the previously saved package name stays on disk.
        if (pInfo != null)
            editor.putString(PREFS_PACKAGE_NAME, pInfo.packageName);

        SettingsFragment stf = (SettingsFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_settings);
        if (stf != null) {
            // Location, filter and limit are saved only when the settings fragment is in this
            // layout; otherwise saveSettings stores them when the menu closes.
            editor.putBoolean(PREFS_TWEET_LOCATION, savedLocation);
            editor.putInt(PREFS_FILTRE, stf.getCurrentFiltre());
            editor.putInt(PREFS_TWEET_LIMIT, stf.getCurrentLimit());
        }

        // Saved information after a tweet event
        editor.putLong(PREFS_USER_TWEET_TIME, firstTime);
        TweetContentFragment tcf = ((TweetContentFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_tweetcontents));
        if (tcf != null) {
            tcf.checkSavedOptions();
            editor.putString(PREFS_TWEET_CONTENTS, tcf.getCurrentTweetContents());
        }
        TwitterFragment ft = (TwitterFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_twitter);

        // The name and avatar are stored only when the Twitter fragment has a user.
        if (ft != null && ft.getUser() != null) {
            editor.putString(PREFS_USER_NAME, ft.getUser().getScreenName());
            editor.putString(PREFS_USER_AVATAR, ft.getUser().getBiggerProfileImageURL());
        }

        // commit writes synchronously, so the values are on disk before onPause returns.
        editor.commit();

    }

    public void loadPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Falls back to the default player package when none has been saved.
        String packageName = prefs.getString(PREFS_PACKAGE_NAME, DEFAULT_GOOGLE_PLAY_MUSIC);
        savedTweetContents = prefs.getString(PREFS_TWEET_CONTENTS, DEFAULT_TWEET_CONTENTS);
        savedFiltre = prefs.getInt(PREFS_FILTRE, DEFAULT_FILTRE);
        savedTweetLimit = prefs.getInt(PREFS_TWEET_LIMIT, DEFAULT_TWEET_LIMIT);
        savedLocation = prefs.getBoolean(PREFS_TWEET_LOCATION, DEFAULT_TWEET_LOCATION);

        savedTweetCount = prefs.getInt(PREFS_USER_TWEET_COUNT, 0);
        firstTime = prefs.getLong(PREFS_USER_TWEET_TIME, 0);
        // This is the first time it was executed
        if (firstTime == 0) {
            firstTime = System.currentTimeMillis();
        }
        try {
            // If the saved player was uninstalled, pInfo stays null, and onClickStart and
            // launchMusicPlayer then do nothing.
            pInfo = getPackageManager().getPackageInfo(packageName, 0);
            // The player fragment is updated only when the package was found.
            loadPackgeInfo();
        } catch (PackageManager.NameNotFoundException e) {
            pInfo = null;
        }
        userName = prefs.getString(PREFS_USER_NAME, null);
        userAvatarURL = prefs.getString(PREFS_USER_AVATAR, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case drops through to the super call after the switch.
        switch (item.getItemId()) {
        case R.id.menu_tweet:
            manualTweet();
            break;
        case R.id.menu_settings:
            if (optionsMenu != null)
                optionsMenu.toggle();
            break;
        case R.id.menu_rate:
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=net.calrinor.tweetmymusic")));
            } catch (ActivityNotFoundException e) {
                // No app store on this device: there is nothing to rate in.
            }
            break;
        case R.id.menu_signout:
            // Any broadcast is stopped before the tokens are removed, so none continues after
            // sign-out.
            if (app.isAuthorized()) {
                if (musicService != null && musicService.isRunning()) {
                    musicService.stopBroadcast();
                }
                app.removeAccessTokens();
                refreshTwitterAccount();
            } else {
                Toast.makeText(this, R.string.sign_in_first, Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.menu_about:
            startActivity(new Intent(this, AboutActivity.class));
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void manualTweet() {
        if (musicService != null && musicService.isRunning()) {
            checkSavedOptions();
            // Filter 3 means tweeting manually
            if (savedFiltre == 3) {
                musicService.manualTweet();
            } else {
                Toast.makeText(this, R.string.only_for_tweet_manually, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.press_start_before, Toast.LENGTH_SHORT).show();
        }
    }

    private void setUpSlidingMenu() {
        optionsMenu = new SlidingMenu(this);
        optionsMenu.setMode(1);
        optionsMenu.setTouchModeAbove(2);
        optionsMenu.setShadowWidthRes(R.dimen.shadow_width);
        optionsMenu.setShadowDrawable(R.drawable.shadow);
        optionsMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        optionsMenu.setFadeDegree(0.35f);
        // The sliding menu wraps this activity's content. The settings fragment is then added into
        // the menu's frame under the tag "settings".
        optionsMenu.attachToActivity(this, 0);
        optionsMenu.setMenu(R.layout.sliding_menu);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final SettingsFragment s = new SettingsFragment();
        transaction.add(R.id.slinding_frame, s, "settings");
        transaction.commit();

        // Closing the menu stores the settings and pushes changes to a running service.
        optionsMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {
                saveSettings(s);
            }
        });
    }

    protected void saveSettings(SettingsFragment s) {
        if (s != null) {
            // This is called only when the slidingMenu is used, so we will only
            // save things that can only be saved from there

            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(PREFS_TWEET_LOCATION, savedLocation);
            editor.putInt(PREFS_FILTRE, s.getCurrentFiltre());
            editor.putInt(PREFS_TWEET_LIMIT, s.getCurrentLimit());
            editor.commit();
            // Runs after the commit and compares the fragment's values with the fields to decide
            // whether the service needs updating.
            checkOptions(s);
        }
    }

    protected void checkOptions(SettingsFragment s) {
        boolean newOptions = false;

        int newFiltre = s.getCurrentFiltre();

        // Example: savedFiltre 0 and fragment value 3 set newOptions, store 3, and update a
        // running service.
        if (savedFiltre != newFiltre) {
            newOptions = true;
            savedFiltre = newFiltre;
        }

        if (s.getCurrentLimit() != savedTweetLimit) {
            newOptions = true;
            savedTweetLimit = s.getCurrentLimit();
        }

        // Only a running service is updated; an idle one receives the fields later through
        // startBroadcast.
        if (musicService != null && musicService.isRunning() && newOptions) {
            checkSavedOptions();
            musicService.updateOptions(savedFiltre, savedTweetLimit, savedTweetContents, savedLocation);
        }
    }

    protected void checkTweetContents(TweetContentFragment c) {
        boolean newOptions = false;

        String tweet = c.getCurrentTweetContents();

        // Contents must contain both the artist and song strings. Otherwise the fragment is reset
        // to the last accepted contents and nothing is pushed.
        if (tweet.contains(getString(R.string.artist))
                && tweet.contains(getString(R.string.song))) {
            // Unchanged text sets no flag, so the service is not updated for it.
            if (!savedTweetContents.contentEquals(tweet)) {
                newOptions = true;
                savedTweetContents = tweet;
            }
        } else {
            Toast.makeText(this, R.string.tweet_contents_invalid_artist_and_song_are_mandatory,
                    Toast.LENGTH_LONG).show();
            c.setCurrentTweetContents(savedTweetContents);
        }

        if (musicService != null && musicService.isRunning() && newOptions) {
            checkSavedOptions();
            musicService.updateOptions(savedFiltre, savedTweetLimit, savedTweetContents, savedLocation);
        }
    }

    public boolean isLogged() {
        return app.isAuthorized();
    }

    public Twitter getTwitter() {
        return app.getTwitter();
    }

    public String getStoredUsername() {
        return userName;
    }

    public int getStoredTweetCount() {
        return savedTweetCount;
    }

    public long getStoredInitTime() {
        return firstTime;
    }

    public void setUsername(String name) {
        this.userName = name;
    }

    public void setUserAvatarURL(String url) {
        this.userAvatarURL = url;
    }

    public void onClickSignin() {
        // Signing in while authorized clears the old tokens and stops any broadcast before the
        // sign-in screen opens.
        if (app.isAuthorized()) {
            app.removeAccessTokens();
            if (musicService != null && musicService.isRunning()) {
                musicService.stopBroadcast();
            }
        }
        startActivity(new Intent(this, OauthActivity.class));
    }

    public void launchAppListSelector() {
        // The RESULT_SELECT_APP case in onActivityResult reads the "data" extra.
        startActivityForResult(new Intent(this, AplicationsListActivity.class), RESULT_SELECT_APP);
    }

    private void loadPackgeInfo() {
        PlayerFragment pf = (PlayerFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_player);
        if (pf != null) {
            pf.updatePlayerData(pInfo, getPackageManager());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case RESULT_SELECT_APP:
            if (resultCode == RESULT_OK) {
                // AplicationsListActivity sets this extra both for a tapped row and for its
                // default-player fallback.
                PackageInfo aux = data.getParcelableExtra("data");
                // Picking the current player again changes nothing.
                if (pInfo != null && aux.packageName.contentEquals(pInfo.packageName))
                    break;
                pInfo = aux;
                loadPackgeInfo();
                if (musicService != null && musicService.isRunning()) {
                    // A running broadcast switches to the new player package without restarting.
                    musicService.changeApp(pInfo.packageName);
                }

            }
            break;
        default:
            break;
        }

    }

    public void onClickTweetButton(View v) {
        TweetContentFragment tweetContentFragment = (TweetContentFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_tweetcontents);
        // The tapped view is passed on so the fragment can tell which button was pressed.
        if (tweetContentFragment != null)
            tweetContentFragment.insertDatatoTweet(v);

    }

    public void launchMusicPlayer() {
        if (pInfo != null) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pInfo.packageName);
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The warning is shown, but the player still launches.
                if (musicService != null && !musicService.isRunning()) {
                    Toast.makeText(this, R.string.press_start_before, Toast.LENGTH_SHORT).show();
                }
                try {
                    startActivity(launchIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.i_cannot_launch_the_music_player_please_select_another, Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    public String getDefaultTweetContents() {
        return DEFAULT_TWEET_CONTENTS;
    }

    public String getSavedTweetContents() {
        return savedTweetContents;
    }

    public int getSavedTweetLimit() {
        return savedTweetLimit;
    }

    public int getSavedFiltre() {
        return savedFiltre;
    }

    public boolean getSavedLocation() {
        return savedLocation;
    }

    public void updateMusicServiceLocation(boolean isChecked) {
        if (savedLocation != isChecked) {
            savedLocation = isChecked;
            // Unlike checkOptions, this pushes to any bound service, whether or not it is
            // broadcasting.
            if (musicService != null)
                musicService.updateOptions(savedFiltre, savedTweetLimit, savedTweetContents, savedLocation);
        }
    }

    public void updateMusicServiceFiltre(int pos) {
        // The list position is stored directly as the filter value, so the position of the manual
        // option must be 3 to match manualTweet.
        if (savedFiltre != pos) {
            savedFiltre = pos;
            if (musicService != null)
                musicService.updateOptions(savedFiltre, savedTweetLimit, savedTweetContents, savedLocation);
        }
    }

    public String getStoredAvatarURL() {
        return userAvatarURL;
    }

}
