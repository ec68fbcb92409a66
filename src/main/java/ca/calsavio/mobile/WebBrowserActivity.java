/*
 * Shows one page in an in-app WebView, configured entirely by intent extras: the start url, an
 * optional hidden toolbar, HTTP basic auth from the saved credentials, a script run on sign-in
 * pages, and an optional named web cache. When a cache name is given, a background thread first
 * brings the cache folder up to date from the server if its stored version is older. It then loads
 * the cached index.html on the UI thread, or the url when no index exists. Without a cache name
 * the url loads directly.
 */
package ca.calsavio.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class WebBrowserActivity extends AppCompatActivity {

    private static final String TAG = "WebBrowserActivity";
    /**
     * The cache name is appended to this prefix, so each cache keeps its own version under a key
     * such as web_cache_version_library.
     */
    private static final String WEB_CACHE_VERSION_KEY = "web_cache_version_";

    private WebView webView;
    private String authProviderUrl;
    private String authProviderJavaScript;
    private long authRetries;
    /**
     * Counts script injections for this activity instance and is compared with authRetries in
     * onPageFinished.
     */
    private long authAttempts = 0;
    private boolean useBasicAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        this.authProviderUrl = intent.getStringExtra("authProviderUrl");
        this.authProviderJavaScript = intent.getStringExtra("authProviderJavaScript");
        // A missing extra gives 0 retries, and then authAttempts < authRetries never holds, so no
        // script is ever run.
        this.authRetries = intent.getLongExtra("authRetries", 0);
        this.useBasicAuth = intent.getBooleanExtra("useBasicAuth", false);

        if (intent.getBooleanExtra("hideToolbar", false) == true) {
            getSupportActionBar().hide();
        }

        this.webView = new WebView(this);
        setContentView(this.webView);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // With useBasicAuth, each challenge is answered with the saved username and
                // password; otherwise the default WebViewClient handling cancels the request.
                if (useBasicAuth == true) {
                    AppPreferences prefs = new AppPreferences(WebBrowserActivity.this);
                    handler.proceed(prefs.getUsername(), prefs.getPassword());
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The script runs only on pages whose url starts with authProviderUrl, and at most
                // authRetries times. With authRetries 2, the third return to the sign-in page is
                // left alone, so a page that keeps coming back to sign-in is not scripted forever.
                if (authProviderUrl != null && authProviderJavaScript != null && url.startsWith(authProviderUrl) && authAttempts < authRetries) {
                    authAttempts++;
                    view.evaluateJavascript(authProviderJavaScript, null);
                }
            }
        });

        String webCacheName = intent.getStringExtra("webCacheName");
        if (webCacheName != null) {
            showWebCache(webCacheName, intent.getStringExtra("url"));
        } else {
            this.webView.loadUrl(intent.getStringExtra("url"));
        }
    }

    // Shows the local copy of the cache, brought up to date from the service first; the url while there is no copy
    private void showWebCache(final String name, final String url) {
        final Config config = new Config(this);
        final AppPreferences prefs = new AppPreferences(this);
        // Each cache unpacks into its own folder, webCache/<name>, under the app's files
        // directory.
        final File folder = new File(getFilesDir(), "webCache/" + name);
        final File index = new File(folder, "index.html");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int version = WebDownloader.getVersion(config.getWebCacheVersionUrl(name));
                    // A missing stored version reads as 0, so any positive server version triggers
                    // the first download.
                    if (version > prefs.getInt(WEB_CACHE_VERSION_KEY + name, 0)) {
                        WebDownloader.downloadZip(config.getWebCacheDownloadUrl(name), folder);
                        // The version is saved only after unpacking finishes; a throw before this
                        // keeps the old number, so the next open tries the download again.
                        prefs.putInt(WEB_CACHE_VERSION_KEY + name, version);
                    }
                } catch (Exception ex) {
                    Log.w(TAG, "Web cache " + name + " not updated", ex);
                }
                // Runs whether or not the update succeeded, so an older copy already on disk is
                // still shown when the server cannot be reached.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(index.exists() == true ? "file://" + index.getAbsolutePath() : url);
                    }
                });
            }
        }).start();
    }
}
