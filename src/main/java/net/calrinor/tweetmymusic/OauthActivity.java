/*
 * Runs the Twitter OAuth sign-in inside a WebView. On each resume a background thread asks the
 * TweetMyMusic application for an authorization URL, and the handler loads it on the main thread.
 * The WebView client inspects every resource load for the callback host; once one carries
 * oauth_verifier, it hides the page, passes the verifier to the application on a background
 * thread, then shows a toast and closes the activity. The page cache is cleared and turned off.
 */
package net.calrinor.tweetmymusic;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class OauthActivity extends Activity {

    private TweetMyMusic app;
    private final Handler handler = new Handler();
    private WebView webView;
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onLoadResource(WebView view, String url) {
            final Uri uri = Uri.parse(url);
            // Checked on every resource load, not only page navigation, and skipped once the
            // application reports it is authorized.
            if ("www.oauth-callback.example".equals(uri.getHost())
                    && !app.isAuthorized()) {
                if (uri.getQueryParameter("oauth_verifier") != null) {
                    webView.setVisibility(View.INVISIBLE);
                    // The authorization call runs off the main thread; the toast and finish are
                    // posted back through the handler because they touch UI.
                    Thread login = new Thread() {
                        public void run() {
                            app.authorized(uri
                                    .getQueryParameter("oauth_verifier"));
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast
                                            .makeText(OauthActivity.this,
                                                    R.string.logged,
                                                    Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                        }
                    };
                    login.start();
                } else {
                    super.onLoadResource(view, url);
                }
            } else {
                super.onLoadResource(view, url);
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.oauth);

        app = (TweetMyMusic) getApplication();
        if (app == null) {
            this.finish();
        }

        webView = (WebView) findViewById(R.id.id_webview);
        // Shows a blank page until the authorization URL arrives from onResume.
        webView.loadUrl("about:blank");
        // We clear the cache.
        webView.clearCache(true);
        // We also disable the cache itself.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // We set our WebView client.
        webView.setWebViewClient(webViewClient);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen requests a new authorization URL.
        Thread oauth = new Thread() {
            public void run() {
                // request token from Twitter and load authorisation page in
                // the WebView
                final String authURL = app.startAuthorization();
                handler.post(new Runnable() {
                    public void run() {
                        webView.loadUrl(authURL);
                    }
                });
            }
        };
        oauth.start();
        Toast.makeText(this, R.string.loading_, Toast.LENGTH_LONG).show();
    }

}
