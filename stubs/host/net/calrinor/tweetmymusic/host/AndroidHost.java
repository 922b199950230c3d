/*
 * Android's part, played under Robolectric (the host) for the tests and the start example: it
 * starts the app through its manifest's Application and launcher activity with the service
 * binding Android would make, plays the WebView's user on the sign-in page, waits as the main
 * thread would for background work, and reads what the screen shows.
 */
package net.calrinor.tweetmymusic.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import net.calrinor.tweetmymusic.MainActivity;
import net.calrinor.tweetmymusic.MusicDetectorService;
import net.calrinor.tweetmymusic.OauthActivity;
import net.calrinor.tweetmymusic.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class AndroidHost {

    private static MusicDetectorService service;

    private AndroidHost() {
    }

    /** The service that the last launched main activity binds. */
    public static MusicDetectorService service() {
        return service;
    }

    /**
     * Launches MainActivity as the launcher does, with MusicDetectorService ready to be bound.
     */
    public static ActivityController<MainActivity> launchMain() {
        service = Robolectric.buildService(MusicDetectorService.class).create().get();
        IBinder binder = service.onBind(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicDetectorService.class), binder);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> true);
        return main;
    }

    /**
     * Taps the Twitter panel's prompt, and in OauthActivity allows access under this screen name
     * on the page that the WebView was given; then the main screen comes back to the front.
     */
    public static void signIn(ActivityController<MainActivity> main, String screenName) throws Exception {
        main.get().findViewById(R.id.twitter_welcome).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        ActivityController<OauthActivity> oauth = Robolectric.buildActivity(OauthActivity.class, intent).setup();
        WebView webView = (WebView) oauth.get().findViewById(R.id.id_webview);
        waitFor(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith("http"));
        URL page = new URL(shadowOf(webView).getLastLoadedUrl());
        String form;
        try (Scanner in = new Scanner(page.openStream(), "UTF-8")) {
            form = in.useDelimiter("\\A").next();
        }
        String action = form.replaceAll("(?s).*<form[^>]* action=\"([^\"]*)\".*", "$1");
        String token = form.replaceAll("(?s).*name=\"oauth_token\" value=\"([^\"]*)\".*", "$1");
        HttpURLConnection allow = (HttpURLConnection) new URL(page, action).openConnection();
        allow.setInstanceFollowRedirects(false);
        allow.setDoOutput(true);
        try (OutputStream out = allow.getOutputStream()) {
            out.write(("oauth_token=" + token + "&screen_name=" + URLEncoder.encode(screenName, "UTF-8")).getBytes("UTF-8"));
        }
        String callback = allow.getHeaderField("Location");
        shadowOf(webView).getWebViewClient().onLoadResource(webView, callback);
        waitFor(() -> oauth.get().isFinishing());
        oauth.pause().stop().destroy();
        main.restart().resume();
        waitFor(() -> true);
    }

    /**
     * Runs the main thread's queue until the condition holds, while background work goes on.
     */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            long end = System.currentTimeMillis() + 20000;
            do {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
            } while (System.currentTimeMillis() < end);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("timed out");
    }

    /** The texts of the views that are shown, in the order of the screen. */
    public static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
